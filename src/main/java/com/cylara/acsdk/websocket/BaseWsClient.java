/*
 * Base class for JSON-speaking WebSocket clients built on java_websocket. Subclasses override the
 * onOpen, onClose, onJsonMessage and onBinaryMessage hooks, and the WsSocket it creates calls them
 * and updates connected and pingReceived. connect creates a socket only while none is held, and
 * initSsl must run before connect for its context to be used. closeClient drops the socket. Its
 * hash check lets a socket's own close callback release only the socket that is still current.
 */
package com.cylara.acsdk.websocket;

import com.cylara.utils.Log;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;

public class BaseWsClient {

    protected final String tag;
    /**
     * Current socket, or null when none has been created or after closeClient; while it is
     * non-null, connect does nothing.
     */
    protected WebSocketClient client;
    protected SSLContext sslContext;
    /**
     * Set by WsSocket.onOpen; cleared by closeClient, by connect before each new socket, and by
     * the socket's close and error callbacks.
     */
    protected boolean connected;
    protected boolean pingReceived;

    public BaseWsClient(String tag) {
        this.tag = tag;
    }

    public BaseWsClient() {
        this("WsClient");
    }

    protected void onOpen() {
    }

    protected void onClose(int code, String reason) {
    }

    protected void onJsonMessage(JSONObject msg) {
    }

    protected void onBinaryMessage(ByteBuffer msg) {
    }

    /**
     * Closes the current client if originHash is negative or matches it.
     */
    boolean closeClient(final long blockingTime, final int originHash) {
        synchronized (this) {
            // The flags are cleared even when no client matches, so a stale close still marks this
            // client disconnected.
            pingReceived = false;
            connected = false;
            // close passes -1 to shut whatever socket is current. WsSocket passes its own hash, so
            // a callback from an older socket cannot close a newer one.
            if (client != null && (originHash < 0 || originHash == client.hashCode())) {
                try {
                    if (blockingTime == 0L) {
                        Log.info(tag, "client.close() -1");
                        client.close();
                        Log.info(tag, "client.close() -2");
                    } else {
                        Log.info(tag, "client.closeBlocking() -1");
                        client.closeBlocking();
                        Log.info(tag, "client.closeBlocking() -2");
                    }
                    // finally drops the reference whether or not close threw. true means close
                    // returned normally; a thrown exception or no matching client gives false.
                    return true;
                } catch (Exception e) {
                    Log.error(tag, e.toString());
                    e.printStackTrace();
                } finally {
                    client = null;
                }
            }
        }
        return false;
    }

    public final boolean isConnected() {
        return connected;
    }

    public void connect(String url, Map<String, String> params) {
        StringBuilder b = new StringBuilder(url);
        if (url.indexOf("/", 5) < 0) {
            b.append("/");
        }
        if (params != null && !params.isEmpty()) {
            try {
                b.append("?");
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Values are URL-encoded as UTF-8 but keys are not; for example {q: "a b"}
                    // adds "?q=a+b&", and the trailing '&' is removed below.
                    b.append(e.getKey()).append("=").append(URLEncoder.encode(e.getValue(), "UTF-8")).append("&");
                }
                b.deleteCharAt(b.length() - 1);
            } catch (Exception e) {
                Log.error(tag, e.toString());
                e.printStackTrace();
            }
        }
        // A second connect while a socket exists is ignored, including its URL and params.
        if (client == null) {
            url = b.toString();
            synchronized (this) {
                pingReceived = false;
                connected = false;
                try {
                    Log.info(tag, "wsOpen(" + url + ")");
                    client = new WsSocket(this, new URI(url));
                    client.setTcpNoDelay(true);

                    // sslContext is read only here, so an initSsl called after connect affects
                    // only the next socket.
                    SSLContext ctx = sslContext;
                    if (ctx != null) {
                        client.setSocketFactory(ctx.getSocketFactory());
                    }
                    Log.info(tag, "client.connect() " + client.hashCode());
                    client.connect();
                } catch (Exception e) {
                    Log.error(tag, e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    public void close(long blockingTime) {
        closeClient(blockingTime, -1);
    }

    public void send(String msg) {
        // Read once, so a closeClient that sets client to null between the check and the send
        // cannot cause a NullPointerException.
        WebSocketClient c = client;
        if (c != null) {
            c.send(msg);
        }
    }

    public void initSsl(KeyStore keyStore, String password) {
        try {
            // A null keystore clears the context, so the next socket uses the default socket
            // factory.
            if (keyStore == null) {
                sslContext = null;
                return;
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same keystore serves as both key material and trust store. password must be
            // non-null, and any failure leaves sslContext null.
            kmf.init(keyStore, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            Log.error(tag, e.toString());
            e.printStackTrace();
            sslContext = null;
        }
    }
}
