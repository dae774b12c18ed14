/*
 * Bridges java_websocket callbacks to its owning BaseWsClient. Text frames are parsed into a
 * JSONObject for onJsonMessage, and binary frames pass unchanged to onBinaryMessage. Open, close
 * and error update the owner's connected and pingReceived flags directly. On close, the owner's
 * hook runs first, then the socket releases itself through closeClient on a TaskExecutor thread.
 */
package com.cylara.acsdk.websocket;

import android.os.SystemClock;

import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

class WsSocket extends WebSocketClient {

    final BaseWsClient owner;

    WsSocket(BaseWsClient owner, URI uri) {
        super(uri);
        this.owner = owner;
    }

    private String getRemoteTag() {
        final StringBuilder b = new StringBuilder(32);
        // Before a connection exists the remote address can be null, which appends the text
        // "null".
        b.append('[').append(getRemoteSocketAddress()).append(']');
        return b.toString();
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Log.info(owner.tag, getRemoteTag() + "[onOpen]");
        owner.connected = true;
        owner.onOpen();
    }

    @Override
    public void onMessage(String s) {
        // Invalid JSON and any exception thrown by the owner's handler are both logged and
        // dropped, so one bad message does not stop the socket's callbacks.
        try {
            owner.onJsonMessage(new JSONObject(s));
        } catch (Exception e) {
            Log.error(owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(ByteBuffer byteBuffer) {
        owner.onBinaryMessage(byteBuffer);
    }

    @Override
    public void onClose(int code, String reason, final boolean remote) {
        Log.info(owner.tag, getRemoteTag() + "[onClose] " + code + "," + reason + "," + remote);
        owner.pingReceived = false;
        owner.connected = false;
        owner.onClose(code, reason);
        // The hash is captured now so that the deferred closeClient can match this socket against
        // the owner's current client.
        final int hash = hashCode();
        // Release this socket off the callback thread, only if it is still the owner's current client
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (owner.closeClient(0L, hash)) {
                    SystemClock.elapsedRealtime();
                }
            }
        });
    }

    @Override
    public void onError(Exception ex) {
        Log.info(owner.tag, getRemoteTag() + "[onError] " + ex.toString());
        ex.printStackTrace();
        // Only the flags are cleared here; the owner's onClose hook runs only from onClose.
        owner.pingReceived = false;
        owner.connected = false;
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        // The library's default ping handling, which answers with a pong, is kept before the flag
        // is updated.
        super.onWebsocketPing(conn, f);
        // pingReceived is set only once per connection. onClose, onError and every reconnect clear
        // it again.
        if (owner.connected && !owner.pingReceived) {
            owner.pingReceived = true;
        }
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
    }

}
