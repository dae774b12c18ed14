/*
 * Gson message naming a function in funcName and carrying its typed payload in params.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

@Data
public class AppOperateMessage<T> {
    @SerializedName(value = "funcName")
    private String funcName;
    @SerializedName(value = "params")
    private T params;
}
