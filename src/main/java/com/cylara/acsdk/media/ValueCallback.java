package com.cylara.acsdk.media;

/**
 * Listener type stored by name for setParameter. What accept throws is caught and logged where it
 * is called.
 */
public interface ValueCallback<T> {
    void accept(T t) throws Exception;
}
