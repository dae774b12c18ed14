/*
 * Keeps one chain of media components for audio (stream type 1) and one for video (any other
 * type), and builds, configures and drives them. handleAction builds a chain from an action code
 * or a registered factory by pushing each component to the front, so the component added last
 * becomes the head that processWithFirstFilter feeds. The start, stop, pause, release, parameter
 * and bundle calls walk a chain from head to tail under the manager's lock. The audio player
 * passed to setMediaFilter and the last audio bundle are kept so the audio chain can be rebuilt
 * and reconfigured later.
 */
package com.cylara.acsdk.media;

import android.hardware.Camera;
import android.os.Bundle;

import com.cylara.acsdk.SystemHelper;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.frame.CameraListener;
import com.cylara.acsdk.frame.TouchListener;
import com.cylara.acsdk.media.codec.AudioDecoder;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.media.play.SurfaceViewPlayer;
import com.cylara.acsdk.media.play.SurfaceViewInput;
import com.cylara.acsdk.media.play.TextureViewInput;
import com.cylara.acsdk.media.play.TextureViewPlayer;
import com.cylara.acsdk.media.record.CameraOperateTool;
import com.cylara.acsdk.media.record.CameraRecorder;
import com.cylara.acsdk.media.record.MicrophoneRecorder;
import com.cylara.acsdk.media.record.AacMicrophoneRecorder;
import com.cylara.acsdk.media.sender.SenderFilter;
import com.cylara.utils.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaFilterManager {

    /**
     * The head of each list is where incoming data enters, and the order from head to tail is the
     * reverse of insertion.
     */
    private final LinkedList<MediaComponent> audioFilters = new LinkedList<>();
    private final LinkedList<MediaComponent> videoFilters = new LinkedList<>();

    /**
     * Player given to setMediaFilter, kept so actions 100 and 103 can rebuild the audio chain
     * around it; clearAudioMediaFilter sets it back to null.
     */
    private MediaComponent audioFilter;
    /**
     * Last bundle pushed to the audio chain, replayed onto a rebuilt audio chain so the new
     * components get the same configuration.
     */
    private Bundle lastBundle;

    public MediaFilterManager() {
    }

    /**
     * Stored with commit(), which writes the preference synchronously before returning.
     */
    public static void setAudioPlayFeature(int feature) {
        Log.info("FilterManager", "audioPlayFeature=" + feature);
        SystemHelper.getPrefs().edit().putInt("audioPlayFeature", feature).commit();
    }

    /**
     * Same as the audio setting, under the key videoPlayFeature.
     */
    public static void setVideoPlayFeature(int feature) {
        Log.info("FilterManager", "videoPlayFeature=" + feature);
        SystemHelper.getPrefs().edit().putInt("videoPlayFeature", feature).commit();
    }

    /**
     * Acts only on an AudioTrackPlayerService; any other component is logged and ignored. The
     * audio chain is not cleared here, so handleAction clears it first when rebuilding.
     */
    public synchronized void setMediaFilter(MediaComponent mediaComponent) {
        Log.info("FilterManager", "  setMediaFilter ");
        if (mediaComponent instanceof AudioTrackPlayerService) {
            Log.info("FilterManager", "  setMediaFilter -> AudioTrackPlayerService");
            // With the HMTP player feature the player alone forms the chain; otherwise an
            // AudioDecoder wrapping the player is added in front of it, so data reaches the
            // decoder first.
            if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
                audioFilter = mediaComponent;
                addFilter(1, mediaComponent);
                // Replaying the remembered bundle configures the new components without waiting
                // for the next propagateBundle call.
                Bundle bundle = lastBundle;
                if (bundle != null) {
                    propagateBundle(1, bundle);
                }
            } else {
                audioFilter = mediaComponent;
                addFilter(1, mediaComponent);
                addFilter(1, new AudioDecoder(mediaComponent));
                Bundle bundle = lastBundle;
                if (bundle != null) {
                    propagateBundle(1, bundle);
                }
            }
        }
    }

    /**
     * Does nothing if no player was set; otherwise empties the audio chain and forgets both the
     * player and the saved bundle, so a later action 100 or 103 has nothing to rebuild.
     */
    public void clearAudioMediaFilter() {
        MediaComponent mediaComponent = audioFilter;
        if (mediaComponent != null) {

            Log.info("FilterManager", "  clearAudioMediaFilter  ->");
            clearFilters(1);
            audioFilter = null;
            lastBundle = null;
        }
    }

    /**
     * Stream type 1 selects audio and every other value selects video. Adding at the front makes
     * the last component added the head: adding X and then Y gives Y->X.
     */
    public synchronized void addFilter(int streamType, MediaComponent mediaComponent) {
        if (streamType == 1) {
            audioFilters.addFirst(mediaComponent);
        } else {
            videoFilters.addFirst(mediaComponent);
        }
    }

    public synchronized void clearFilters(int streamType) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        componentList.clear();
    }

    public synchronized void propagateBundle(int streamType, Bundle bundle) {
        String chain = "";
        // Builds an arrow-separated list of tags for the log; any component that is not an
        // AudioTrackPlayerService must be an AbstractMediaModule, or the cast throws.
        for (MediaComponent mediaComponent : streamType == 1 ? audioFilters : videoFilters) {

            if (mediaComponent instanceof AudioTrackPlayerService) {
                chain += "->" + ((AudioTrackPlayerService) mediaComponent).tag;
            } else {
                AbstractMediaModule frameWorkMediaModule = (AbstractMediaModule) mediaComponent;
                chain += "->" + (frameWorkMediaModule).tag;
            }
        }

        Log.info("FilterManager", chain + "\t" + bundle);
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        // Configures the head first, in the same order the log line shows.
        for (MediaComponent mediaComponent : componentList) {
            mediaComponent.configure(bundle);
        }
        // Only audio bundles are remembered; video bundles are never replayed.
        if (streamType == 1) {
            lastBundle = bundle;
        }
    }

    public synchronized void releaseFilters(int streamType) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        for (MediaComponent mediaComponent : componentList) {
            mediaComponent.release();
        }
    }

    public synchronized void startFilters(int streamType) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        for (MediaComponent mediaComponent : componentList) {
            mediaComponent.start();
        }
    }

    public synchronized void stopFilters(int streamType) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        for (MediaComponent mediaComponent : componentList) {
            mediaComponent.stop();
        }
    }

    public synchronized void setFiltersPaused(int streamType, boolean paused) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        for (MediaComponent mediaComponent : componentList) {
            mediaComponent.setPaused(paused);
        }
    }

    /**
     * A null filterClass sends the parameter to every component in the chain; otherwise it goes
     * only to instances of that class, subclasses included.
     */
    public synchronized void callFilters(int streamType, Class<?> filterClass, String name, Object value) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }

        Iterator<MediaComponent> iterator = componentList.iterator();
        if (filterClass == null) {
            while (iterator.hasNext()) {
                iterator.next().setParameter(name, value);
            }
            return;
        }
        while (iterator.hasNext()) {
            MediaComponent next = iterator.next();
            if (filterClass.isInstance(next)) {
                next.setParameter(name, value);
            }
        }
    }

    /**
     * Returns false when the chain is empty. The first filter is read under the lock, so a chain
     * being rebuilt is seen whole; the filter handles the data outside it.
     */
    public boolean processWithFirstFilter(int streamType, Object value) {
        LinkedList<MediaComponent> componentList;
        if (streamType == 1) {
            componentList = audioFilters;
        } else {
            componentList = videoFilters;
        }
        MediaComponent peek;
        synchronized (this) {
            peek = componentList.peek();
        }
        if (peek != null) {
            return peek.handleEvent(value);
        }
        return false;
    }

    /**
     * Codes 100 and 103 rebuild the audio chain from the remembered player, 101 and 102 build a
     * video display chain, and 200 to 202 build recording chains that end in a SenderFilter. Any
     * other code is looked up in the factory map.
     */
    public synchronized void handleAction(int action) {
        if (action == 100) {

            Log.info("FilterManager", "       PLAY_AUDIO_PCM ->     ");
            // Clearing first drops every audio component, a decoder included, so setMediaFilter
            // rebuilds the chain from scratch; with no player set, the chain is left as it is.
            if (audioFilter != null) {
                Log.info("FilterManager", "       PLAY_AUDIO_PCM -> setMediaFilter    ");
                clearFilters(1);
                setMediaFilter(audioFilter);
            }
        } else if (action == 101) {
            Log.info("FilterManager", "       PLAY_MC_VIDEO_SV -> SurfaceViewPlayer    ");
            // Unlike 102, this case does not clear the video chain first, so components already in
            // it stay behind the new SurfaceViewPlayer head.
            SurfaceViewInput surfaceViewInput = new SurfaceViewInput();
            addFilter(2, surfaceViewInput);
            addFilter(2, new SurfaceViewPlayer(surfaceViewInput));
        } else if (action == 102) {
            Log.info("FilterManager", "       PLAY_MC_VIDEO_TV ->  TextureViewPlayer    ");
            clearFilters(2);
            TextureViewInput textureViewInput = new TextureViewInput();
            addFilter(2, textureViewInput);
            addFilter(2, new TextureViewPlayer(textureViewInput));
        } else if (action == 103) {
            Log.info("FilterManager", "       PLAY_AUDIO_PCM -> AudioTrackPlayer    ");
            if (audioFilter != null) {
                Log.info("FilterManager", "       PLAY_AUDIO_PCM -> setMediaFilter    ");
                clearFilters(1);
                setMediaFilter(audioFilter);
            }
        } else if (action == 200) {
            SenderFilter senderFilter = new SenderFilter();
            addFilter(1, senderFilter);
            // The recorder wraps the sender and is added last, which makes it the head:
            // recorder->sender.
            addFilter(1, new AacMicrophoneRecorder(senderFilter));
        } else if (action == 201) {
            Log.info("FilterManager", "       RECORD_CAMERA_MC -> CameraRecorder  " + Camera.getNumberOfCameras());
            SenderFilter senderFilter2 = new SenderFilter();
            addFilter(2, senderFilter2);
            // With no camera, the sender alone is the video head and is handed to
            // CameraOperateTool instead of a CameraRecorder.
            if (Camera.getNumberOfCameras() != 0) {
                addFilter(2, new CameraRecorder(senderFilter2, null));
            } else {
                CameraOperateTool.setIMediaFilter(senderFilter2);
            }
        } else if (action == 202) {
            SenderFilter senderFilter3 = new SenderFilter();
            addFilter(1, senderFilter3);
            addFilter(1, new MicrophoneRecorder(senderFilter3));
        } else {
            try {
                // An action with no registered factory does nothing, and any exception thrown by a
                // factory is swallowed.
                ValueCallback<MediaFilterManager> valueCallback = filterFactories.get(action);
                if (valueCallback != null) {
                    valueCallback.accept(this);
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Audio goes only to AacMicrophoneRecorder instances, so a chain built by action 202 gets no
     * callback; stream types other than 1 and 2 are ignored.
     */
    public void setRecordCallback(int streamType, CameraListener cameraListener) {
        if (streamType == 1) {
            callFilters(streamType, AacMicrophoneRecorder.class, "setRecordCallback", cameraListener);
        } else if (streamType == 2) {
            callFilters(streamType, CameraRecorder.class, "setRecordCallback", cameraListener);
        }
    }

    /**
     * Sent to both input kinds so it reaches whichever one the video chain holds; audio stream
     * types are ignored.
     */
    public void setUICallback(int streamType, TouchListener uiCallback) {
        if (streamType == 2) {
            callFilters(streamType, SurfaceViewInput.class, "setUICallback", uiCallback);
            callFilters(streamType, TextureViewInput.class, "setUICallback", uiCallback);
        }
    }

    /**
     * Resolves action codes that have no built-in case; each callback receives the manager and can
     * build a chain with addFilter.
     */
    private static final Map<Integer, ValueCallback<MediaFilterManager>> filterFactories = new ConcurrentHashMap<>();
    public static int instanceCount = 0;
}
