/*
 * Gson fills this page of app results from JSON, and any absent key leaves its boxed field null.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class GetAppsRsp {
    @SerializedName("appList")
    private List<AppInfo> appList;
    @SerializedName("totalCount")
    private Integer totalCount;
    @SerializedName("pageNum")
    private Integer pageNum;
    @SerializedName("pageSize")
    private Integer pageSize;
}
