/*
 * Gson writes these two flags, which set whether system and third-party apps are included, under
 * the exact keys given.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class InstalledAppParams {
    @SerializedName("include_system_apps")
    private Boolean includeSystemApps;

    @SerializedName("include_thirdParty_apps")
    private Boolean includeThirdPartyApps;

    public InstalledAppParams(Boolean includeSystemApps, Boolean includeThirdPartyApps) {
        this.includeSystemApps = includeSystemApps;
        this.includeThirdPartyApps = includeThirdPartyApps;
    }

    /**
     * Both flags start null and are then left out of Gson's default output.
     */
    public InstalledAppParams() {
    }
}
