/*
 * Plays a steady stream of one constant-filled buffer as 44.1 kHz mono 16-bit PCM on a background
 * thread until stopped. start() creates at most one thread running run(), which builds an
 * AudioTrack, writes the buffer about every 20 ms and finally stops and releases the track on that
 * same thread. stop() sets the volatile stopped flag, then interrupts and joins the thread, so
 * once it returns the track is released and start() can spawn a fresh thread.
 */
package com.cylara.acsdk.media.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.cylara.utils.Log;

public class PcmAudioPlayer implements Runnable
{
    private final String tag = PcmAudioPlayer.class.getSimpleName();

    protected volatile boolean stopped = false;
    private Thread playThread;
    private AudioTrack audioTrack;
    private int bufferSize;

    private byte[] buffer = null;

    @Override
    public void run()
    {
        Log.info(tag, "[Thread] enter.");

        final int sampleRate = 44100;
        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The buffer is exactly the device's minimum size for this format, and each loop pass
        // writes all of it.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        buffer = new byte[bufferSize];
        for (int i=0; i < bufferSize; i++)
        {
            buffer[i] = 0x10;
        }

        Log.info(tag, "createAudioTrack sampleRate:%d, audioFormat:%d, channels:%d", sampleRate, audioFormat, channelConfig);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(0.5f, 0.5f);
        if (audioTrack != null) {
            audioTrack.play();
        }

        // An interrupt that lands during sleep throws InterruptedException, which clears the
        // interrupted flag and is swallowed below, so leaving the loop relies on stopped having
        // been set before the interrupt, as stop() does.
        while (!stopped && !Thread.currentThread().isInterrupted())
        {
            try {
                AudioTrack mAudioTrack = audioTrack;
                if (mAudioTrack != null && !stopped) {
                    mAudioTrack.write(buffer, 0, bufferSize);
                }

                // Release the CPU
                Thread.sleep(20L);
            }
            catch (Exception err) {
                err.printStackTrace();
            }
        }

        if (audioTrack != null)
        {
            Log.info(tag, "mAudioTrack.stop()");
            audioTrack.stop();

            Log.info(tag, "mAudioTrack.release()");
            audioTrack.release();
            audioTrack = null;
        }

        Log.info(tag, "[Thread] leave.");
    }

    public void start()
    {
        Log.info(tag, "[Thread] start");
        // Clearing stopped before the null check lets a thread started after stop() keep running;
        // a second start() while a thread exists only resets the flag.
        stopped = false;
        if (playThread == null) {
            playThread = new Thread(this, tag);
            playThread.start();
        }
    }

    public void stop()
    {
        Log.info(tag, "[Thread] release");
        if (playThread != null) {
            try {
                stopped = true;

                long t = SystemClock.uptimeMillis();
                playThread.interrupt();
                playThread.join();

                Log.info(tag, "[Thread] exit. t=" + (SystemClock.uptimeMillis() - t));
            }
            catch (Exception err) {
                err.printStackTrace();
            }
            finally {
                playThread = null;
            }
        }
    }
}
