package com.cylara.acsdk.media;

/**
 * Listener type stored by name for setParameter.
 */
public interface ValueCallback<T> {
    void accept(T t);
}
