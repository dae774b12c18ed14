// Stand-in for a cloud phone's screenshot device service, which is not in this repository: the
// WebSocket server that TelriBexClient.connectDevices reaches at address:(aport + 1). It listens on
// 127.0.0.1, closes a connection whose "token" query parameter (the SDK puts its userid and token
// in the URL's query) is wrong with code 4000, and answers each
// {"action":"screenshot"} request with a binary frame: the 4-byte type 203, then a PNG of the
// device's screen (a solid image of the configured colour). It records the text frames it gets.
package devicestub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class ScreenshotDeviceServer extends WebSocketServer {

    private static final int SCREEN_SHOT = 203;

    private final String token;
    private final byte[] screen;
    public final List<String> received = new CopyOnWriteArrayList<>();

    public ScreenshotDeviceServer(int port, String token, int rgb) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        this.token = token;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        screen = png.toByteArray();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        if (query == null || !Arrays.asList(query.split("&")).contains("token=" + token)) {
            conn.close(4000, "invalid token");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        try {
            if (!"screenshot".equals(new JSONObject(message).optString("action"))) {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(4 + screen.length);
        frame.putInt(SCREEN_SHOT).put(screen).flip();
        conn.send(frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
