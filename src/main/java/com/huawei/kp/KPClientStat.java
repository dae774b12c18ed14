/*
 * Serializable holder for the client's receive-side metrics, with public fields (frame rates,
 * average frame size, RTT, up and down rates). The plain getters return their fields unchanged.
 * The display-rate and delay getters ignore the fields of the same names and read live values from
 * PlaybackStats instead. toString goes through those same three getters, so its output mixes
 * stored field values with current PlaybackStats readings.
 */
package com.huawei.kp;

import com.cylara.acsdk.media.codec.PlaybackStats;

import java.io.Serializable;

/**
 * @brief KPClient统计信息结构体
 *
 * Description: KPClient指标统计结构体
 */
public class KPClientStat implements Serializable {
    /* 端侧接收帧率 */
    public int  recvFrameRate;
    /* 接收I帧帧率 */
    public int IFrameRate;
    /* 端侧接收码流平均帧大小(byte) */
    public double   aveFrameSize;
    /* RTT时延(ms) */
    public int  rtt;
    /* 端侧上行传输大小 */
    public int  upBitrate;
    /* 端侧接收码流速率(Byte) */
    public int  downBitrate;
    /* 当前视频帧显示帧率 */
    public int  displayFps;
    public int  decodeDelay;
    public int  displayDelay;

    public int getRecvFrameRate() {
        return recvFrameRate;
    }

    public int getIFrameRate() {
        return IFrameRate;
    }

    public double getAveFrameSize() {
        return aveFrameSize;
    }

    public int getRtt() {
        return rtt;
    }

    public int getUpBitrate() {
        return upBitrate;
    }

    public int getDownBitrate() {
        return downBitrate;
    }

    /**
     * Returns PlaybackStats' current value, not the displayFps field, so writing displayFps has no
     * effect here; getDecodeDelay and getDisplayDelay below work the same way.
     */
    public int getDisplayFps() {
        return PlaybackStats.getDisplayFps();
    }

    public int getDecodeDelay() {
        return PlaybackStats.getDecodeDelay();
    }

    public int getDisplayDelay() {
        return PlaybackStats.getDisplayDelay();
    }

    @Override
    public String toString() {
        // Calls the getters for the last three entries, so two calls can print different values
        // even when no field has changed.
        return "KPClientStat{" +
                "recvFrameRate=" + recvFrameRate +
                ", IFrameRate=" + IFrameRate +
                ", aveFrameSize=" + aveFrameSize +
                ", rtt=" + rtt +
                ", upBitrate=" + upBitrate +
                ", downBitrate=" + downBitrate +
                ", displayFps=" + getDisplayFps() +
                ", decodeDelay=" + getDecodeDelay() +
                ", displayDelay=" + getDisplayDelay() +
                '}';
    }

    public static native void nativeClassInit();
};
