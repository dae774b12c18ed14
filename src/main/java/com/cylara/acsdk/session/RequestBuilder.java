package com.cylara.acsdk.session;

import com.cylara.acsdk.core.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造json请求消息
 */
final class RequestBuilder {
    static JSONObject buildAction(String action) throws JSONException {
        // Every request carries the action name and a millisecond timestamp "t".
        return new JSONObject().put("action", action).put("t", System.currentTimeMillis());
    }

    static JSONObject buildVideoFormat(MediaInfo info, int mediaEncryptType, int resolution, int streamStatus) {
        try {
            JSONObject req = buildAction("videoFormat");
            JSONObject data = info.writeToJson(2, new JSONObject());
            // vencType is sent only when the resolution is also non-negative.
            if (mediaEncryptType >= 0 && resolution >= 0) {
                data.put("vencType", mediaEncryptType);
            }
            if (resolution >= 0) {
                data.put("profileLevel", resolution);
            }
            if (streamStatus >= 0) {
                data.put("network_type", streamStatus);
            }
            return req.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
