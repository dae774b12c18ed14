package com.cylara.acsdk.media.play;

/**
 * The PCM format that HmtpPlayerWrapper.audioStart hands on to the HMTP audio track.
 */
public final class AudioPlayerConfig {
    /**
     * sampleRate is public, so callers can read or set it without the setter.
     */
    public int sampleRate;
    private int channelCount;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }
}
