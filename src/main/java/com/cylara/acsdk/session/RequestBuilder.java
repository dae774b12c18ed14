/*
 * Builds JSON request messages. Each one carries its action name and the current wall-clock time
 * in milliseconds under t, and any payload goes under data.
 */
package com.cylara.acsdk.session;

import com.cylara.acsdk.core.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造json请求消息
 */
final class RequestBuilder {
    static JSONObject buildAction(String action) throws JSONException {
        return new JSONObject().put("action", action).put("t", System.currentTimeMillis());
    }

    static JSONObject buildVideoFormat(MediaInfo info, int vencType, int profileLevel, int networkType) {
        // Negative arguments mean omit, and any error gives null instead of throwing. For example,
        // (info, 1, -1, 0) adds only network_type, because vencType also needs a non-negative
        // profile level.
        try {
            JSONObject req = buildAction("videoFormat");
            JSONObject data = info.writeToJson(2, new JSONObject());
            // vencType is sent only when the profile level is also non-negative.
            if (vencType >= 0 && profileLevel >= 0) {
                data.put("vencType", vencType);
            }
            if (profileLevel >= 0) {
                data.put("profileLevel", profileLevel);
            }
            if (networkType >= 0) {
                data.put("network_type", networkType);
            }
            return req.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
