/*
 * Groups the setup of the native layer. setup runs the nativeClassInit hook of each SDK class in a
 * fixed sequence, with this class's own hook after AcsPlayer's and before the cloud-transfer
 * classes. getKeyStore exposes a KeyStore that native code builds from the AcsConfig root path.
 */
package com.cylara.acsdk.adapter;

import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.huawei.kp.KPCloudTransferCommon;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaHelper;

import java.security.KeyStore;

public final class JniNative {

    private static native void nativeClassInit();
    public static native void nativeInit(String configFileDir, String configFolderPath);
    private static native KeyStore wssKeyStore(String folder);

    public static KeyStore getKeyStore() {
        return KeyStoreHolder.keyStore;
    }

    /**
     * Holder idiom: the first getKeyStore call loads this class, so wssKeyStore runs once, lazily,
     * under the JVM's class-initialisation lock. Whatever it returns, including null, is kept for
     * all later calls.
     */
    private static class KeyStoreHolder {
        private static KeyStore keyStore;

        static {
            keyStore = wssKeyStore(AcsConfig.getRootPath());
        }
    }

    public static void setup() {
        AcsStatistic.nativeClassInit();
        MediaInfo.nativeClassInit();
        AcsInput.nativeClassInit();
        MediaHelper.nativeClassInit();
        Slot.nativeClassInit();
        FrameSample.nativeClassInit();
        StreamSample.nativeClassInit();
        KPCloudStat.nativeClassInit();
        KPClientStat.nativeClassInit();
        AcsConfigEx.initNativeClasses();
        AcsPlayer.initNatives();
        nativeClassInit();
        KPCloudTransferCommon.initNativeClasses();
        KPCloudTransferDriver.nativeClassInit();
    }

}
