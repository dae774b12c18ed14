/*
 * Four delivery modes that a Subscribe annotation can choose from; PostThread is its default.
 */
package com.telribex.client.eventbus;

public enum ThreadMode {
    PostThread,
    MainThread,
    BackgroundThread,
    Async
}
