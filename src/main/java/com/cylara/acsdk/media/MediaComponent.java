package com.cylara.acsdk.media;

import android.os.Bundle;

/**
 * Lifecycle of one media stage: configure, start, stop, release.
 */
public interface MediaComponent {
    void configure(Bundle b);
    void release();

    void start();
    void stop();

    void setPaused(boolean paused);
    void setParameter(String name, Object value);
    boolean handleEvent(Object event);
}
