/*
 * Carries a paged app-list query that Gson writes as JSON under each @SerializedName key, with
 * accessors, equals and toString generated by Lombok's @Data.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class GetAppsReq {
    @SerializedName("appType")
    private AppTypeEnum appType;

    @SerializedName("quality")
    private Integer quality;

    @SerializedName("pageNum")
    private Integer pageNum;

    @SerializedName("pageSize")
    private Integer pageSize;

    @SerializedName("needIcon")
    private Boolean needIcon;

    public GetAppsReq(AppTypeEnum appType, Integer quality, Integer pageNum, Integer pageSize, Boolean needIcon) {
        this.appType = appType;
        this.quality = quality;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.needIcon = needIcon;
    }

    /**
     * Leaves every field null, and Gson's default settings drop null fields from the JSON they
     * write.
     */
    public GetAppsReq() {
    }
}
