package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.Clock;

/**
 * Holds a Clock instance that is created when the holder is.
 */
public class ClockHolder {

    /**
     * Each holder owns its own native clock instance.
     */
    final Clock clock = new Clock();
}
