// Stand-in for the room module (cloudsdk.room.core), which is not in this repository: only what
// PlayerService calls. The room itself lives in the cloud; this stand-in keeps the controller's
// life cycle (created once, init and start on each stream start, stop on a room error) and does no
// room work.
package cloudsdk.room.core.impl;

import android.content.Context;
import android.os.Handler;

public class RoomController {

    /** Receives the room's events; PlayerService implements it. */
    public interface Listener {
    }

    private final Handler handler;
    private final Context context;
    private Listener listener;
    private boolean initialized;
    private boolean started;

    public RoomController(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public RoomController setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void init() {
        initialized = true;
    }

    public void start() {
        started = initialized;
    }

    public void stop() {
        started = false;
    }
}
