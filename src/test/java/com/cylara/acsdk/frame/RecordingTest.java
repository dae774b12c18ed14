/*
 * Drives uplink recording under Robolectric. Each test starts a session, then calls outmediaInit
 * and outmediaStart through Engine, as the engine would. It then looks for the SDK's log lines
 * about the microphone or camera opening. With permissions missing, the SDK is expected to launch
 * PermissionActivity asking for both microphone and camera. Recording should start only after the
 * grant arrives.
 */
package com.cylara.acsdk.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.cylara.acsdk.adapter.Engine;
import com.cylara.acsdk.widget.PermissionActivity;
import com.telribex.client.SdkTestBase;
import com.telribex.client.api.TelriBexClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/** The cloud asks for the microphone or camera (ACS outmediaInit/outmediaStart, called as the engine would). */
public class RecordingTest extends SdkTestBase {

    /**
     * Audio uplink request: codec 61, 48000 Hz, one channel, bitrate 32.
     */
    private static final String MIC = "{\"data\":{\"codec\":61,\"sampleRate\":48000,\"channels\":1,\"bitrate\":32}}";
    private static final String[] MEDIA = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    @Before
    public void setUpEncoder() throws Exception {
        // the device's AAC encoder takes a 1024-sample frame
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        // Recording starts before the session so every line from the start on can be found.
        Engine.recordLog();
        TelriBexClient.start(null, bundle(9000));
        // getNextStartedActivity removes the activity launched by start, so a later call in a test
        // returns only what recording launched.
        waitFor("onStreamStarted");
        shadowOf(app).getNextStartedActivity();
    }

    @After
    public void tearDownLog() {
        Engine.stopLog();
    }

    @Test
    public void withMicrophonePermissionTheRecorderSendsSamplesToTheEngine() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Engine.outmediaInit(1, MIC);
        Engine.outmediaStart(1);
        assertTrue(Engine.logged("microphone open"));
        assertTrue(Engine.logged("uplink track 1"));
    }

    @Test
    public void withoutPermissionTheSdkAsksAndRecordsOnceGranted() throws Exception {
        shadowOf(app).denyPermissions(MEDIA);
        Engine.outmediaInit(1, MIC);
        // Only the microphone is requested, yet the intent is expected to ask for both permissions
        // in MEDIA, in that order.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertArrayEquals(MEDIA, ask.getStringArrayExtra("permission"));
        // settle lets pending work run, so the zero count shows the microphone stays closed until
        // the grant.
        settle();
        assertEquals(0, Engine.count("microphone open"));

        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        shadowOf(app).grantPermissions(MEDIA);
        // Both results are GRANTED, in the same order as MEDIA.
        activity.onRequestPermissionsResult(0x40, MEDIA,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Engine.outmediaStart(1);
        assertTrue(Engine.logged("microphone open"));
        assertTrue(Engine.logged("uplink track 1"));
    }

    @Test
    public void withCameraPermissionTheCameraRecorderOpensTheCameraUplinkOfTheEngine() throws Exception {
        // A single back-facing camera with id 0, which is why the log line looked for is "camera 0
        // open".
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        // Advertises an AVC encoder of up to 1920x1080 taking YUV420SemiPlanar input, next to the
        // shadow codec above, so the camera recorder finds an encoder to use.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Video uplink on track 2: codec 31, 640x480 at 15 fps, bitrate 800.
        Engine.outmediaInit(2, "{\"data\":{\"codec\":31,\"width\":640,\"height\":480,\"fps\":15,\"bitrate\":800}}");
        Engine.outmediaStart(2);
        assertTrue(Engine.logged("camera 0 open"));
    }
}
