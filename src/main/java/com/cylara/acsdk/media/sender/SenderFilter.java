/*
 * Sends outgoing media through the player and then passes each sample on to the parent module.
 * With the HMTP player, stream samples go out as video with the stored size and frame samples as
 * audio, and a return of 0 means success. Otherwise both go by trackId, and a return above 0 means
 * success. Other event types are neither sent nor passed on and yield false.
 */
package com.cylara.acsdk.media.sender;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.AbstractMediaModule;

public final class SenderFilter extends AbstractMediaModule {
    /**
     * Static, so one video size is shared by all instances; both stay 0 until setVideoSize is
     * called.
     */
    private static int videoWidth = 0;
    private static int videoHeight = 0;

    public SenderFilter() {
        super(SenderFilter.class.getSimpleName(), 0, null);
    }

    /**
     * The frame rate is accepted but not stored.
     */
    public static void setVideoSize(int width, int height, int fps) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    public boolean handleEvent(Object e) {
        int ret;
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            if (e instanceof StreamSample) {
                StreamSample frame = (StreamSample) e;
                //send video streams
                ret = IPlayer.player().sendVideoStream(frame, videoWidth, videoHeight, 1);
                // The sample is passed to the parent whether or not the send succeeded.
                if (parent != null) parent.handleEvent(e);
                return (ret == 0);
            }
            else if (e instanceof FrameSample) {
                FrameSample frame = (FrameSample) e;
                //send audio frames
                ret = IPlayer.player().sendAudioFrame(frame);
                if (parent != null) parent.handleEvent(e);
                return (ret == 0);
            }
        } else {
            if (e instanceof StreamSample) {
                StreamSample frame = (StreamSample) e;
                //send video streams
                ret = IPlayer.player().sendStream(frame.trackId, frame);
                if (parent != null) parent.handleEvent(e);
                // In this mode success is a positive return, unlike the HMTP calls above.
                return (ret > 0);
            } else if (e instanceof FrameSample) {
                FrameSample frame = (FrameSample) e;
                ret = IPlayer.player().sendFrame(frame.trackId, frame);

                if (parent != null) parent.handleEvent(e);
                return (ret > 0);
            }
        }

        // Reached for any event that is neither a StreamSample nor a FrameSample.
        return false;
    }
}
