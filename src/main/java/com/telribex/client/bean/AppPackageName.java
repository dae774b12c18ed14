/*
 * Wraps a single package name so Gson serializes it as an object with one packageName key.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppPackageName {

    @SerializedName(value = "packageName")
    private String packageName;
}
