package com.telribex.client.eventbus;

/**
 * An event posted on the Eventbus: a code and its text (1 no network, 5 network back).
 */
public class EventMessage {
    /**
     * Both fields are final, so one event can go to subscribers on several threads.
     */
    public final int what;
    public final String msg;

    public EventMessage(int what, String msg) {
        this.what = what;
        this.msg = msg;
    }
}
