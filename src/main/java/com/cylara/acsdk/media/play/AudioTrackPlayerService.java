/*
 * Plays audio for a session on its own thread while running as an Android service that can hold a
 * foreground notification. handleEvent copies each incoming sample into a pooled FrameSample and
 * buffer and queues it. The play thread, started by configure, either starts the HMTP player's
 * audio path or opens a 16-bit PCM AudioTrack from playParams, then loops taking frames from the
 * queue and writing them to the track. stop and release set quitting and interrupt the thread;
 * release and onDestroy also wait for it. The paused and muted flags are set from calling threads
 * and read by both the loop and updateAudioMute.
 */
package com.cylara.acsdk.media.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.telribex.client.player.PlayerService;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.frame.FrameDropper;
import com.cylara.acsdk.session.HmtpPlayerWrapper;
import com.cylara.acsdk.media.MediaComponent;
import com.cylara.acsdk.media.MediaPool;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AudioTrackPlayerService extends Service implements MediaComponent, Runnable {
    public final String tag = AudioTrackPlayerService.class.getSimpleName();
    protected final int trackType;
    protected final String logPrefix;
    /**
     * Maps setParameter keys to handlers; registerCallbacks adds only "setMute".
     */
    protected final Map<String, ValueCallback> callbacks = new HashMap<>();
    /**
     * Set by setPaused and cleared by configure; while true, queued frames are dropped unplayed
     * and the HMTP player is muted.
     */
    protected boolean paused = false;
    /**
     * Set by stop, release and releaseResources and cleared by configure; the play loop and
     * handleEvent both check it.
     */
    protected boolean quitting = false;
    protected Bundle playParams = null;
    /**
     * Hands frames from handleEvent to the play thread; each entry owns a pooled buffer that
     * writeNextFrame recycles.
     */
    private final BlockingQueue<FrameSample> frameQueue = new LinkedBlockingQueue<>();
    private final FrameDropper frameMonitor = new FrameDropper();
    private AudioTrack audioTrack = null;
    private Thread playThread;
    /**
     * Sized to the track's minimum buffer and used only by the pre-Lollipop write path.
     */
    private byte[] audioBuffer = null;
    private boolean muted = false;
    /**
     * While true, writeNextFrame recycles each dequeued frame without writing or reading it.
     */
    private boolean discarding = false;
    private int skipRemaining = 0;
    /**
     * Bytes in one PCM frame across all channels, used to turn a byte count into a frame count.
     */
    private int bytesPerFrame;
    NotificationManager notificationManager;
    Notification notification;
    String channelId = "AudioPlayback";
    String channelName = "AudioTrackPlayerService";
    private final IBinder binder = new ServiceBinder();

    public AudioTrackPlayerService() {
        // Fixed at 1, so logPrefix is always "[a]" and the pools are always asked for type-1
        // frames.
        this.trackType = 1;
        this.logPrefix = this.trackType == 1 ? "[a]" : (this.trackType == 2 ? "[v]" : "[m]");
        this.registerCallbacks();
    }

    private void registerCallbacks() {
        this.callbacks.put("setMute", new ValueCallback() {
            @Override
            public void accept(Object obj) {
                if (obj instanceof Boolean) {
                    AudioTrackPlayerService.this.muted = ((Boolean) obj).booleanValue();
                    AudioTrackPlayerService.this.updateAudioMute();
                }

            }
        } );
    }

    /**
     * Only the HMTP player is muted here; the AudioTrack path instead skips writing while paused
     * or muted.
     */
    private void updateAudioMute() {
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            Log.info(this.tag, "setAudioMuteOrNot mPaused = %b, mMuted = %b",this.paused, this.muted);
            if (this.paused || this.muted) {
                ((HmtpPlayerWrapper)IPlayer.player()).setAudioMuteOrNot(true);
            }
            // This test is the exact opposite of the one above, so each call sends exactly one
            // mute or unmute.
            if (!this.paused && ! this.muted) {
                ((HmtpPlayerWrapper)IPlayer.player()).setAudioMuteOrNot(false);
            }
        }
    }

    /**
     * Does nothing unless PlayerService reports playback. Otherwise it creates the channel on O
     * and later, builds the notification, posts it and enters the foreground, all under id 5553,
     * which stopNotification and onDestroy cancel.
     */
    public void startNotification() {
        boolean ret = PlayerService.getInstance().isPlaying();
        Log.info(this.tag, "startNotification playing " + ret);
        if (ret) {
            if(PlayerService.getInstance().isPlaying()){ /* show notification if need */
                this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(this.channelId, this.channelName, NotificationManager.IMPORTANCE_LOW);
                    this.notificationManager.createNotificationChannel(mChannel);
                }

                String textTitle = getString(R.string.notification_audio_bg_text);
                // Stays 0 if the package lookup fails, so the notification is then built with no
                // icon resource.
                int icon = 0;
                /* get app icon */
                try {
                    String packname = this.getPackageName();
                    icon = getPackageManager().getApplicationInfo(packname, 0).icon;
                } catch(PackageManager.NameNotFoundException e) {
                    Log.error(this.tag, "GetAppName Exception == " + e.toString());
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.notification = new Notification.Builder(this)
                            .setChannelId(this.channelId)
                            .setContentText(textTitle)
                            .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                            .setSmallIcon(icon)
                            .build();
                } else {
                    this.notification = new NotificationCompat.Builder(this)
                            .setContentText(textTitle)
                            .setSmallIcon(icon)
                            .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                            .setOngoing(true)
                            .build();
                }

                this.notificationManager.notify(5553, this.notification);
                Log.info(this.tag, "createNotification -> startForeground has Audio");
                this.startForeground(5553, this.notification);
                // From Q on, the foreground call also declares the media playback service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    this.startForeground(5553, this.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    this.startForeground(5553, this.notification);
                }
            } else {
                this.stopForeground(true);
                if (this.notificationManager != null) {
                    this.notificationManager.cancel(5553);
                }

                Log.info(this.tag, "createNotification -> stopForeground");
            }
        }
    }

    public void stopNotification() {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(5553);
        }
        this.stopForeground(true);

        Log.info(this.tag, "stopNotification ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.info(this.tag, " AudioTrackPlayerService -> onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.info(this.tag, "--onDestroy--");

        // The notification is cancelled and the foreground state dropped before the thread and
        // track are released.
        if (this.notificationManager != null) {
            this.notificationManager.cancel(5553);
        }
        this.stopForeground(true);
        Log.info(this.tag, "stopNotification ");
        this.releaseResources();
    }

    /**
     * Waits for the play thread before releasing the track, so the thread never writes to a
     * released track. The thread releases the track itself on exit, so the track is normally
     * already null here.
     */
    private void releaseResources() {
        Log.info(this.tag, "--releaseResources--");
        if (this.playThread != null) {
            Log.info(this.tag, "--releaseThreadResources--");
            this.quitting = true;
            this.playThread.interrupt();
            try {
                this.playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.playThread = null;
        }
        if (this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process can cast this to ServiceBinder and call the service
        // directly.
        return binder;
    }

    @Override
    public void run() {
        Log.info(tag, logPrefix + "[Thread] enter.");
        // In HMTP mode no AudioTrack is created, so writeNextFrame takes frames off the queue but
        // never writes them.
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            AudioPlayerConfig audioConfig = new AudioPlayerConfig();
            // HMTP mode falls back to 48000 Hz and 2 channels when params lack these keys.
            int sampleRate = playParams.getInt("sampleRate",48000);
            int channels = playParams.getInt("channels",2);
            audioConfig.setSampleRate(sampleRate);
            audioConfig.setChannelCount(channels);
            ((HmtpPlayerWrapper)IPlayer.player()).audioStart(audioConfig);
        } else {
            // Without a default, getInt yields 0 for a missing key, so configure's params must
            // carry both sampleRate and channels here.
            int sampleRate = playParams.getInt("sampleRate");
            int channels = playParams.getInt("channels");
            // Any channel count other than 1 opens a stereo track.
            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            audioBuffer = new byte[minBufferSize];
            // With 16-bit PCM each channel takes 2 bytes per frame, so stereo gives 2 << 1 = 4.
            this.bytesPerFrame = channels << 1;

            Log.info(tag, "createAudioTrack sampleRate:%d, channels:%d", sampleRate, channels);
            // Streaming mode with a buffer of just the minimum size; write then blocks until the
            // track has room.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
        }

        // Exceptions from a frame are logged so one bad frame does not end playback; only
        // quitting or interrupt stops the loop.
        while (!quitting && !Thread.currentThread().isInterrupted()) {
            try {
                writeNextFrame();
            } catch (InterruptedException e) {
                // stop and release interrupt the wait for a frame; no error.
            } catch (Exception e) {
                Log.error(tag, e.toString());
            }
        }
        // Teardown runs only after the loop exits, on this thread, so the track is stopped and
        // released by the thread that wrote to it.
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            ((HmtpPlayerWrapper)IPlayer.player()).audioStop();
        }

        if (audioTrack != null) {
            Log.info(this.tag, "mAudioTrack.stop()");
            audioTrack.stop();
            Log.info(this.tag, "mAudioTrack.release()");
            audioTrack.release();
            audioTrack = null;
        }

        // Leftover frames are never played; their buffers are cleared and dropped instead of
        // returned, since the pools are cleared just after.
        if (!frameQueue.isEmpty()) {
            FrameSample obj;
            int cnt = 0;
            while ((obj = frameQueue.poll()) != null) {
                cnt++;
                if (obj.data != null) {
                    obj.data.clear();
                    obj.data = null;
                }
            }
            Log.info(tag, "there are %d entries in queue that not presented.", cnt);
        }

        MediaPool.clearPools();

        Log.info(tag, "--onThreadLeave end--");
        audioBuffer = null;
        Log.info(tag, logPrefix + "[Thread] leave.");
    }

    @Override
    public void configure(Bundle params) {
        // A thread that stop told to quit is waited for, so that a new one starts below.
        if (this.quitting) {
            // Also nulls playThread, which is what lets the check below start a fresh thread.
            release();
        }
        this.paused = false;
        this.quitting = false;
        // Copied so later changes to the caller's Bundle do not reach the thread.
        this.playParams = new Bundle(params);

        // A second configure while the thread runs (and no stop came between) only updates params
        // and flags; the thread reads playParams once at start.
        if (this.playThread == null) {
            this.playThread = new Thread(this, this.tag);
            this.playThread.start();
        }

        AcsConfigEx.nativeSetRenderType(this.trackType, AudioTrack.class.getSimpleName());
    }

    @Override
    public void release() {
        // Does nothing when no thread is running. The thread releases the AudioTrack itself when
        // it exits.
        if (this.playThread != null) {
            try {
                this.quitting = true;
                long t = SystemClock.uptimeMillis();
                Log.info(this.tag, this.logPrefix + "[Thread] quit.");
                // The interrupt wakes a pending poll at once; join then waits until the loop sees
                // quitting and finishes its teardown.
                this.playThread.interrupt();
                this.playThread.join();
                Log.info(this.tag, this.logPrefix + "[Thread] exit. t=" + (SystemClock.uptimeMillis() - t));
            } catch (Exception e) {

            } finally {
                // Cleared even if join was interrupted, so the next configure always starts a new
                // thread.
                this.playThread = null;
            }
        }
    }
    @Override
    public void start() {}

    @Override
    public void stop() {
        // Only signals the thread to stop; unlike release, it does not wait for it (the next
        // configure does).
        this.quitting = true;
        Log.info(this.tag, " quit = " + this.quitting);
        if (this.playThread != null) {
            Log.info(this.tag, this.logPrefix + "[Thread] interrupt.");
            this.playThread.interrupt();
        }
    }

    @Override
    public void setPaused(boolean p) {
        this.paused = p;
        Log.info(this.tag, "  mPaused = " + this.paused + ", paused = " + p);
        // On the HMTP player this mutes or unmutes at once; the AudioTrack path reads paused per
        // frame.
        this.updateAudioMute();
    }
    @Override
    public void setParameter(String key, Object value) {
        try {
            // Keys with no registered handler are ignored; exceptions thrown by a handler are
            // logged, not rethrown.
            ValueCallback callback = this.callbacks.get(key);
            if (callback != null) {
                callback.accept(value);
            }
        } catch (Exception e) {
            Log.error(this.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleEvent(Object e) {
        // Once stop or release has run, events are refused and nothing is queued until the next
        // configure.
        if (this.quitting) {
            return false;
        } else {
            if (e instanceof StreamSample) {
                StreamSample in = (StreamSample)e;
                FrameSample out = MediaPool.obtainFrameSample(this.trackType);
                out.trackId = in.trackId;
                out.perf.streamType = in.subtype;
                // Records the whole buffer length from limit, while the copy below takes only the
                // bytes from position to limit.
                out.perf.datalen = in.data.limit();
                long[] dstTicks = out.perf.ticks;
                long[] srcTicks = in.perf.ticks;
                // Only tick slots 0, 4 and 5 are carried over from the stream sample.
                dstTicks[0] = srcTicks[0];
                dstTicks[4] = srcTicks[4];
                dstTicks[5] = srcTicks[5];
                ByteBuffer data = MediaPool.obtainByteBuffer(in.data.remaining());
                // put moves in.data's position up to its limit, so the source buffer is left
                // consumed; flip readies the copy for reading.
                data.put(in.data).flip();
                out.data = data;
                // The queue is built with no capacity, so offer succeeds unless it holds
                // Integer.MAX_VALUE entries.
                return this.frameQueue.offer(out);
            } else {
                // Any event that is not a StreamSample is cast here, so a different type throws
                // ClassCastException to the caller.
                FrameSample frame = (FrameSample)e;
                FrameSample clone = MediaPool.obtainFrameSample(this.trackType);
                clone.type = frame.type;
                clone.trackId = frame.trackId;
                clone.channels = frame.channels;
                clone.samples = frame.samples;
                clone.sampleRate = frame.sampleRate;
                clone.width = frame.width;
                clone.height = frame.height;
                clone.planeWidth = frame.planeWidth;
                clone.planeHeight = frame.planeHeight;
                clone.planeSize = frame.planeSize;
                clone.data = frame.data;
                clone.surfaceTexture = frame.surfaceTexture;
                clone.perf.copyFrom(frame.perf);
                ByteBuffer dst = MediaPool.obtainByteBuffer(clone.data.remaining());
                // mark and reset leave the caller's buffer at its original position after the
                // copy; clone.data briefly refers to the caller's buffer until it is replaced by
                // the pooled copy.
                clone.data.mark();
                dst.put(clone.data).flip();
                clone.data.reset();
                clone.data = dst;
                return this.frameQueue.offer(clone);
            }
        }
    }

    /**
     * Frames still arrive and are queued but are recycled unplayed until stopDiscarding.
     */
    public void startDiscarding() {
        this.discarding = true;
    }

    public void stopDiscarding() {
        this.discarding = false;
    }

    protected void writeNextFrame() throws InterruptedException {
        // The 100 ms timeout lets the loop recheck quitting and the interrupt flag even when no
        // frames arrive.
        FrameSample frame = this.frameQueue.poll(100L, TimeUnit.MILLISECONDS);
        if (frame != null && audioTrack != null) {
            if (!this.paused && !this.muted) {
                // The return value is not used, so every frame goes on to be written.
                this.frameMonitor.shouldKeepFrame(frame, this.frameQueue.size());
            }

            // Counts down in PCM frames, using samples when set, else bytes / bytesPerFrame; for
            // example 3840 stereo bytes are 960 frames.
            if (this.skipRemaining > 0) {
                if (frame.samples > 0) {
                    this.skipRemaining -= frame.samples;
                } else {
                    this.skipRemaining -= frame.data.remaining() / this.bytesPerFrame;
                }
            }

            if (!this.discarding) {
                int count = frame.data.remaining();
                frame.data.mark();
                // While paused or muted the frame is still dequeued and recycled, so audio is
                // dropped, not held for resume.
                if (!this.paused && !this.muted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop on, the whole buffer is written blocking; older versions
                        // copy it through audioBuffer, audioBuffer.length bytes at a time.
                        this.audioTrack.write(frame.data, count, AudioTrack.WRITE_BLOCKING);
                    } else {
                        // Copies in chunks of at most audioBuffer.length; with a 3840-byte buffer,
                        // a 7680-byte frame goes out as two 3840-byte writes.
                        while (count > 0) {
                            int n = Math.min(count, this.audioBuffer.length);
                            frame.data.get(this.audioBuffer, 0, n);
                            this.audioTrack.write(this.audioBuffer, 0, n);
                            count -= n;
                        }
                    }
                }

                // Both write paths move the buffer's position; reset puts it back to the mark
                // before the buffer goes back to the pool.
                frame.data.reset();
                MediaPool.recycleBuffer(frame.data);
                frame.data = null;
                MediaPool.recycleFrame(frame);
            } else {
                MediaPool.recycleBuffer(frame.data);
                frame.data = null;
                MediaPool.recycleFrame(frame);
            }
        }

    }

    /**
     * Local binder that returns the running service instance itself.
     */
    public class ServiceBinder extends Binder {
        final AudioTrackPlayerService service = AudioTrackPlayerService.this;

        public AudioTrackPlayerService getService() {
            return service;
        }
    }
}
