/*
 * Holds disk totals as boxed Longs mapped to the totalSize, usedSize and freeSize JSON keys; a
 * missing key deserializes to null, not zero.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DiskUsageInfo {

    @SerializedName(value = "totalSize")
    private Long totalSize;

    @SerializedName(value = "usedSize")
    private Long usedSize;

    @SerializedName(value = "freeSize")
    private Long freeSize;

}
