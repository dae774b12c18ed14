/*
 * Runs MediaCodecHelper.detectDecoder against a fake device codec list and checks both its result
 * and the flag it leaves in ProfileConfig. decoder() builds the capabilities for one MIME type
 * with a size range, one profile and level, and colour format 21. These are registered under a
 * single codec name.
 */
package com.cylara.acsdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.cylara.acsdk.ProfileConfig;
import com.telribex.client.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The decoder check that a decoder configuration failure runs before reconnecting. */
public class DecoderCheckTest extends SdkTestBase {

    private static MediaCodecInfo.CodecCapabilities decoder(String mime, String sizes, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // The size range is written as "minWxminH-maxWxmaxH", as in "16x16-1920x1088".
        format.setString("size-range", sizes);
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{pl}).setColorFormats(new int[]{21}).build();
    }

    @Test
    public void squareAvcRangeLeavesTheFlagToTheHevcLimits() {
        // one device decoder: AVC up to 4096x4096, HEVC up to 1920x1088
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("dec").setCapabilities(
                decoder(MediaFormat.MIMETYPE_VIDEO_AVC, "16x16-4096x4096",
                        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel52),
                decoder(MediaFormat.MIMETYPE_VIDEO_HEVC, "16x16-1920x1088",
                        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62))
                .build());
        // 1280x720 lies inside both the AVC and the HEVC range, so detection is expected to
        // succeed.
        assertTrue(MediaCodecHelper.detectDecoder(1280, 720));
        // The test expects flag 2 for this pair of decoders.
        assertEquals(2, ProfileConfig.getDetectDecoderFlag());
    }
}
