/*
 * Gson-mapped lifecycle report for one app, keyed by package name; restoreAppProgress is a boxed
 * Integer, so an absent key stays null.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppLifeCycle {
    @SerializedName(value = "packageName")
    private String packageName;
    @SerializedName(value = "lifeCycleStatus")
    private String lifeCycleStatus;
    @SerializedName(value = "restoreAppProgress")
    private Integer restoreAppProgress;
}
