package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * <p>
 * App 的基本信息
 */
@Data
@AllArgsConstructor
public class AppInfo {

    /**
     * App 名称
     */
    @SerializedName(value = "title")
    private String appName;

    /**
     * App 包名
     */
    @SerializedName(value = "packageName")
    private String packageName;

    /**
     * App 图标
     */
    @SerializedName(value = "icon")
    private String iconBytes;

    /**
     * app 是否就绪
     */
    @SerializedName(value = "isReady")
    private Boolean isReady;

    /**
     * app 截图
     */
    @SerializedName(value = "screenshot")
    private String screenshot;

    /**
     * app 恢复状态
     */
    @SerializedName(value = "state")
    private String state;

    /**
     * app 的logo 在线地址
     */
    @SerializedName(value ="iconUrl")
    private String iconUrl;
}
