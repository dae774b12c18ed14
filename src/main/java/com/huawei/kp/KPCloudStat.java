/*
 * Serializable holder for ten integer metrics reported from the cloud side: send, encode and
 * render frame rates, RTT, up and down transfer rates, FEC and ARQ redundancy, estimated bandwidth
 * and loss rate. Each getter returns its field unchanged, and toString prints all ten in
 * declaration order. The redundancy and loss fields are whole percentages, so a value of 5 means
 * 5%. KPCloudTransferDriver.onCloudStatistics receives an instance, and its default does nothing
 * with it.
 */
package com.huawei.kp;

import java.io.Serializable;

/**
 * @brief kpcloud统计信息结构体
 *
 * Description: Service 指标统计结构体
 */
public class KPCloudStat implements Serializable {
    /* 云端视频流发送帧率 */
    public int  sendFrameRate;
    /* 云端视频编码帧率 */
    public int  encFrameRate;
    /* 云端渲染帧率 */
    public int  renderFrameRate;
    /* RTT时延(ms) */
    public int  rtt;
    /* 云端流上行传输速率(byte) */
    public int  upBitrate;
    /* 云端流下行传输速率(byte) */
    public int  downBitrate;
    /* Fec冗余度(%) */
    public int  fecRate;
    /* Arq冗余度(%) */
    public int  arqRate;
    /* 预测带宽大小 */
    public int  estimateBW;
    /* 丢包率(%) */
    public int  lostRate;

    public int getSendFrameRate() {
        return sendFrameRate;
    }

    public int getEncFrameRate() {
        return encFrameRate;
    }

    public int getRenderFrameRate() {
        return renderFrameRate;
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

    public int getFecRate() {
        return fecRate;
    }

    public int getArqRate() {
        return arqRate;
    }

    public int getEstimateBW() {
        return estimateBW;
    }

    public int getLostRate() {
        return lostRate;
    }

    @Override
    public String toString() {
        // Reads the fields directly, with no getter in between, so the string matches exactly what
        // is stored at the moment of the call.
        return "KPCloudStat{" +
                "sendFrameRate=" + sendFrameRate +
                ", encFrameRate=" + encFrameRate +
                ", renderFrameRate=" + renderFrameRate +
                ", rtt=" + rtt +
                ", upBitrate=" + upBitrate +
                ", downBitrate=" + downBitrate +
                ", fecRate=" + fecRate +
                ", arqRate=" + arqRate +
                ", estimateBW=" + estimateBW +
                ", lostRate=" + lostRate +
                '}';
    }

    public static native void nativeClassInit();
};
