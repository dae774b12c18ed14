/*
 * Base for media stages: keeps the tag, a media type label, the parent, paused and stopped flags
 * and a copy of the last configuration, and routes named parameters to callbacks registered in
 * listeners. Start and release do nothing here.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMediaModule implements MediaComponent {
    public final int mediaType;
    public final MediaComponent parent;
    public final String typeTag;
    public final String tag;
    protected final Map<String, ValueCallback> listeners = new HashMap<>();
    protected boolean paused = false;
    public boolean stopped = false;
    protected Bundle savedBundle = null;

    public AbstractMediaModule(String tag, int mediaType, MediaComponent parent) {
        this.tag = tag;
        this.mediaType = mediaType;
        this.parent = parent;
        // Type 1 gives "[a]", 2 gives "[v]" and any other value gives "[m]"; the label prefixes
        // thread log lines in subclasses.
        this.typeTag = mediaType == 1 ? "[a]" : (mediaType == 2 ? "[v]" : "[m]");
    }

    @Override
    public void configure(Bundle params) {
        // Clearing both flags lets a stopped module be configured and run again.
        paused = false;
        stopped = false;
        savedBundle = new Bundle(params);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public final void setParameter(String name, Object value) {
        try {
            // A name with no registered callback is ignored, and anything the callback throws is
            // logged under tag instead of reaching the caller.
            ValueCallback callback = listeners.get(name);
            if (callback != null) {
                callback.accept(value);
            }
        }catch (Exception e){
            Log.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void release() {

    }
}
