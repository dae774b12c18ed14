/*
 * Pushes per-stream settings into the shared player config, packs orientation data into MediaInfo,
 * closes streams while only logging IOException, and writes big-endian ints and floats into byte
 * arrays for callers that build binary data.
 */
package com.telribex.client.utils;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.Log;

import java.io.Closeable;
import java.io.IOException;

public class PlayerUtils {

    public static void setSockType(int frameType, int sockType) {
        // The audio check runs first, so a frameType passing both checks sets only audioSockType;
        // one passing neither changes nothing.
        if (AcsCore.hasBit1Set(frameType)) {
            IPlayer.player().setConfig("audioSockType", sockType);
        } else if (AcsCore.hasBit2Set(frameType)) {
            IPlayer.player().setConfig("videoSockType", sockType);
        }
    }

    public static void setFrameAspect(int value) {
        Log.info("IPlayerEx", "frameAspect  value = "+ value);
        IPlayer.player().setConfig("frameAspect", value);
    }

    /**
     * The packed value is stored in mediaInfo.qmax as well as returned: rotation 1 and orientation
     * 2 give 0x0102 = 258, and bits above the low 16 are dropped.
     */
    public static int wrapOrientation(MediaInfo mediaInfo) {
        int rotation = (int) IPlayer.player().getConfig("peerDisplayRotation");
        Log.info("AcsPlayerDaemon", "wrapOrientation rotation =  " + rotation + ", orientation = " + mediaInfo.orientation + ", qmax = " + mediaInfo.qmax);
        // low byte: orientation, second byte: peer display rotation
       return  mediaInfo.qmax = ((rotation << 8) & 0xFF00) | (mediaInfo.orientation & 0xFF);
    }
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.error("FileHelper", e.toString());
        }

    }

    /**
     * Writes the most significant byte first, so 0x12345678 becomes 12 34 56 78; there is no
     * bounds check, so fewer than four bytes left throws.
     */
    public static void writeIntBigEndian(byte[] dest, int position, int value) {
        dest[position++] = (byte)((value & 0xFF000000) >> 24);
        dest[position++] = (byte)((value & 0x00FF0000) >> 16);
        dest[position++] = (byte)((value & 0x0000FF00) >> 8);
        dest[position++] = (byte)(value & 0x000000FF);
    }

    public static void writeFloatBigEndian(byte[] dest, int position, float value) {
        // Does nothing if four bytes do not fit, so 1.0f, with bits 3F 80 00 00, is written only
        // when position + 4 is at most the array length.
        if(dest.length < position + 4) {
            return;
        }
        int v = Float.floatToIntBits(value);
        writeIntBigEndian(dest, position, v);
    }
}
