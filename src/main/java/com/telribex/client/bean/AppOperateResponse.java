/*
 * Extends Response with a typed payload read from and written to the result_data JSON key;
 * equality also compares Response's fields.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AppOperateResponse<T> extends Response{
    @SerializedName(value = "result_data")
    private T data;

    public AppOperateResponse(String code, String msg, T data)  {
        super(code, msg);
        this.data = data;
    }
    /**
     * Implicitly runs Response's no-argument constructor, leaving code and msg to its defaults.
     */
    public AppOperateResponse(T data){
        this.data = data;
    }
    public AppOperateResponse(){
        super();
    }

}
