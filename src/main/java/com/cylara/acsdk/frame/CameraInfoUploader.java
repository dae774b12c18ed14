/*
 * Gathers the camera capability report as JSON, writes it to camera.json under the SDK root path,
 * then hands that file to the current player for upload on track 2 with a timeout of 100. Any
 * failure along the way is logged and swallowed, so run never throws.
 */
package com.cylara.acsdk.frame;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.media.MediaCodecHelper;
import com.cylara.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

class CameraInfoUploader implements Runnable {
    /**
     * The helper argument is not kept; the uploader holds no state, so one instance can be run
     * more than once.
     */
    CameraInfoUploader(PlayerDaemon helper) {}

    @Override
    public void run() {
        try {
            JSONObject info = MediaCodecHelper.reportCameraCapabilities();
            if (info != null) {
                File file = new File(AcsConfig.getRootPath(), "camera.json");
                // If write throws, the stream is still closed and the exception lands in the catch
                // below.
                OutputStream os = new FileOutputStream(file);
                try {
                    os.write(info.toString().getBytes());
                } finally {
                    os.close();
                }
                // Upload is asked for only after the file is fully written and closed, and a null
                // report skips both steps.
                IPlayer.player().submitFile(2, file.getAbsolutePath(), "camera.json", 100);
            }
        } catch (Exception e) {
            Log.error("PlayerHelper", e.toString());
            e.printStackTrace();
        }
    }
}
