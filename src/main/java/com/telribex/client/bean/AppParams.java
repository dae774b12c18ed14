/*
 * Groups an app's class name, scheme, intents text and package name as strings, each mapped by
 * Gson onto the same-named JSON key; Lombok supplies accessors.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AppParams {

    @SerializedName(value = "clazz")
    private String clazz;

    @SerializedName(value = "scheme")
    private String scheme;

    @SerializedName(value = "intents")
    private String intents;

    @SerializedName(value = "packageName")
    private String packageName;
}
