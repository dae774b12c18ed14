/*
 * Three plain config carriers that KPCloudTransferDriver.joinRoom fills and passes to its native
 * joinRoom. initNativeClasses calls each nested class's nativeClassInit in a fixed order:
 * RtsaInitConfig, then KPJoinParams, then P2pInitConfig.
 */
package com.huawei.kp;

public final class KPCloudTransferCommon {

    public static class RtsaInitConfig {
        /**
         * Defaults: empty log path, log size 30, event tracking on, and zero for every mode.
         * joinRoom then overwrites logPath, logFilter, cryptionMode and transportMode.
         */
        public RtsaInitConfig() {
            logPath = "";
            logFilter = 0;
            logSize = 30;
            relayMode = 0;
            enableEventTracking = true;
            transportMode = 0;
            cryptionMode = 0;
        }

        public String logPath;
        public int logFilter;
        public int logSize;
        public int relayMode;
        public boolean enableEventTracking;
        public int transportMode;
        public int cryptionMode;

        static native void nativeClassInit();
    }

    public static class KPJoinParams {
        /**
         * protocolType and userType keep Java's default of 0 until joinRoom sets them to 2 and 1.
         */
        public KPJoinParams() {
            appID = "";
            token = "";
            countryCode = "";
        }

        public String appID;
        public String token;
        public String countryCode;
        public int protocolType;
        public int userType;

        static native void nativeClassInit();
    }

    public static class P2pInitConfig {
        public P2pInitConfig() {
            // Stays empty until joinRoom stores the JSON UDP server description in it.
            config = "";
        }

        public String config;
        static native void nativeClassInit();
    }

    public static void initNativeClasses() {
        RtsaInitConfig.nativeClassInit();
        KPJoinParams.nativeClassInit();
        P2pInitConfig.nativeClassInit();
    }
}
