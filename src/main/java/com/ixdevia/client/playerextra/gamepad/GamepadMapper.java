/*
 * Translates gamepad input into synthetic multi-touch MotionEvents, using a per-game JSON table of
 * screen positions, and hands each event to a TouchListener with the virtual screen size it is
 * laid out for. Mappings are loaded on a background thread and parsed into MappingItem entries,
 * which onKeyEvent and onMotionEvent look up to press, move or lift virtual fingers in the shared
 * PointerState. Every press, move or lift becomes a MotionEvent built by buildMotionEvent from the
 * pointers currently held. onMotionEvent compares each joystick event against lastAxisState, so
 * only axis pairs that changed since the previous call produce touches.
 */
package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods that touch mappings or pointerState hold this object's monitor, which parseMappings also
 * takes from the loader thread.
 */
public class GamepadMapper {
    /**
     * Receives each synthesized touch event; its coordinates are in the virtualWidth by
     * virtualHeight space read from the mapping file.
     */
    public interface TouchListener {
        void onTouchMotionEvent(MotionEvent event, int virtualWidth, int virtualHeight);
    }

    private static final String TAG = "GamepadMapping";
    /**
     * Set once in the constructor; both input handlers return false while it is null.
     */
    private TouchListener mListener = null;
    /**
     * Virtual screen size the mapped coordinates refer to; overwritten from the JSON width and
     * height, which default to 1280 by 720 again when absent.
     */
    private int width = 1280;
    private int height = 720;

    /**
     * Filled by parseMappings; while it is empty, both input handlers return false so events pass
     * through.
     */
    private final List<MappingItem> mappings = new ArrayList<>();
    /**
     * Virtual fingers currently held down, shared by button, stick and hat handling.
     */
    private final PointerState pointerState = new PointerState();
    /**
     * Axis readings from the previous joystick event; only pairs that differ from it are
     * processed.
     */
    private final AxisState lastAxisState;

    /**
     * Axis pairs in index order: left stick, right stick, triggers, hat.
     */
    private static final int NUM_AXES = 4;
    /**
     * Pointer ids run from 0 to 7, one bit each in pointerMask, so at most eight virtual fingers
     * are held at once.
     */
    private static final int MAX_POINTER_ID = 8;
    /**
     * Reading treated as at rest, alongside 0,0, when deciding whether a pair has returned to
     * rest.
     */
    private static final float STICK_REST_VALUE = 0.003921628F;

    /**
     * Snapshot of the four axis pairs of one joystick event.
     */
    private static class AxisState {
        private AxisValue axes[] = new AxisValue[NUM_AXES];
        /**
         * Sticks start at STICK_REST_VALUE and triggers and hat at 0, so a first event reporting
         * those same values produces no touches.
         */
        static void setDefaults(AxisState that) {
            that.axes[0].x = STICK_REST_VALUE;
            that.axes[0].y = STICK_REST_VALUE;
            that.axes[1].x = STICK_REST_VALUE;
            that.axes[1].y = STICK_REST_VALUE;
            that.axes[2].x = 0;
            that.axes[2].y = 0;
            that.axes[3].x = 0;
            that.axes[3].y = 0;
        }
        public AxisState() {
            for (int i = 0; i < axes.length; i++) {
                axes[i] = new AxisValue();
            }
        }

        /**
         * Copies values rather than references, so lastAxisState keeps its own AxisValue objects.
         */
        static void copy(AxisState dst, AxisState src) {
            for (int i = 0; i < dst.axes.length; i++) {
                dst.axes[i].x = src.axes[i].x;
                dst.axes[i].y = src.axes[i].y;
            }
        }
    }

    private static class AxisValue {
        private float x;
        private float y;
    }

    /**
     * action holds the MotionEvent action for the next buildMotionEvent; pointers maps pointer id
     * to its finger, and bit n of pointerMask is set exactly when id n is in pointers, as long as
     * both change only through addPointer and removePointer.
     */
    private static class PointerState {
        private int action = -1;
        private int pointerMask = 0x0;
        private Map<Integer, PointerInfo> pointers = new HashMap<>();

        /**
         * Linear scan; returns the finger pressed for that mapping item, or null when the item has
         * no finger down.
         */
        static PointerInfo findByMapId(PointerState that, int mapId) {
            PointerInfo info = null;
            for (PointerInfo p : that.pointers.values()) {
                if (p.mapId == mapId) {
                    info = p;
                    break;
                }
            }
            return info;
        }

        /**
         * Returns the lowest clear bit of pointerMask, or -1 when all eight ids are taken. Since
         * it is the lowest free id, every smaller id is held, so the new pointer's index in id
         * order equals its id: ids 0 and 2 held gives id 1 at index 1.
         */
        static int allocPointerId(PointerState that) {
            int pointerId = -1;
            for (int id = 0; id < MAX_POINTER_ID; id++) {
                if (((that.pointerMask >> id) & 0x1) == 0) {
                    pointerId = id;
                    break;
                }
            }
            return pointerId;
        }

        static void addPointer(PointerState that, PointerInfo p) {
            that.pointers.put(p.pointerId, p);
            that.pointerMask |= 1 << p.pointerId;
        }

        /**
         * Returns the position of pointerId among held pointers counted in ascending id order, the
         * order buildMotionEvent uses, or -1 if it is not held. Example: ids 1, 4 and 6 held,
         * pointerId 6 gives 2.
         */
        static int indexOfPointer(PointerState that, int pointerId) {
            int index = 0;
            for (int id = 0; index < that.pointers.size() && id < MAX_POINTER_ID; id++) {
                if (((that.pointerMask >> id) & 0x1) == 1) {
                    PointerInfo p = that.pointers.get(id);
                    if (p != null) {
                        if (p.pointerId == pointerId) {
                            return index;
                        }
                        index++;
                    }
                }
            }

            return -1;
        }

        /**
         * Clears the map entry and the mask bit together, keeping the two in step.
         */
        static void removePointer(PointerState that, int pointerId) {
            that.pointers.remove(pointerId);
            that.pointerMask &= ~(1 << pointerId);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("mJSMotionEvent: size = ").append(pointers.size());
            sb.append(", action = ").append(action);
            sb.append(", pointerMask = ").append(pointerMask);
            sb.append(", pointers = {");
            for (PointerInfo p : pointers.values()) {
                sb.append("(").append(p.x).append(", ").append(p.y).append("), ");
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * One held virtual finger: the mapping item that pressed it, its pointer id and its current
     * virtual coordinates.
     */
    private static class PointerInfo {
        private int mapId;
        private int pointerId;
        private float x;
        private float y;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(mapId= ").append(mapId);
            sb.append(", pointerId = ").append(pointerId);
            sb.append(", x = ").append(x);
            sb.append(", y = ").append(y);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * One entry of the JSON mapping array. eventType picks the handler: 2 for gamepad buttons by
     * keyCode, with moveAxis optionally naming an axis pair that moves its finger; 0 for axis-pair
     * drags with keyCode as the pair index; 1 for hat directions. x and y are the press point, and
     * radius scales axis values into a pixel offset.
     */
    private static class MappingItem {
        private int mapId;
        private String desc;
        private int eventType;
        private int keyCode;
        private int x = -1;
        private int y = -1;
        private int moveAxis = -1;
        private int radius;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("(mapId= ").append(mapId);
            sb.append(", desc = ").append(desc);
            sb.append(", eventType = ").append(eventType);
            sb.append(", keyCode = ").append(keyCode);
            sb.append(", x = ").append(x);
            sb.append(", y = ").append(y);
            sb.append(", moveAxis = ").append(moveAxis);
            sb.append(", radius = ").append(radius);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Builds a touchscreen MotionEvent from every held pointer, listed in ascending pointer id so
     * indices match indexOfPointer.
     */
    private MotionEvent buildMotionEvent(PointerState state) {
        if (state == null) {
            return null;
        }

        int pointerCount = state.pointers.size();
        MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
        MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];

        final int action = state.action;
        int index = 0;
        for (int id = 0; index < pointerCount && id < MAX_POINTER_ID; id++) {
            if (((state.pointerMask >> id) & 0x1) == 1) {
                PointerInfo p = state.pointers.get(id);
                if (p != null) {
                    pointerProperties[index] = new MotionEvent.PointerProperties();
                    pointerProperties[index].id = p.pointerId;
                    pointerProperties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;

                    pointerCoords[index] = new MotionEvent.PointerCoords();
                    pointerCoords[index].x = p.x;
                    pointerCoords[index].y = p.y;
                    index++;
                }
            }
        }

        // index falls short when a pointer in the map has no bit in pointerMask; obtain would then
        // receive null slots, so null is returned instead.
        if (index != pointerCount) {
            Log.e(TAG, "convertToMotionEvent failed! wrong format data");
            return null;
        }

        // Down time and event time are both now; meta state, button state, device id, edge flags
        // and flags are 0, with precision 1.0.
        long uptime = SystemClock.uptimeMillis();
        return MotionEvent.obtain(uptime, uptime, action, pointerCount,
                pointerProperties,
                pointerCoords,
                0, 0, 1.0f, 1.0f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Presses or lifts the finger for one mapped button or hat direction; eventType must be
     * MotionEvent.ACTION_DOWN or ACTION_UP, and any other value does nothing.
     */
    private void dispatchItem(int eventType, MappingItem mappedItem) {
        if (mappedItem == null) {
            return;
        }

        PointerInfo p;
        if (eventType == MotionEvent.ACTION_DOWN) {
            // A repeated down for an item whose finger is already held sends nothing, so key
            // auto-repeat does not stack presses.
            p = PointerState.findByMapId(pointerState, mappedItem.mapId);
            if (p == null) {
                p = new PointerInfo();
                p.pointerId = PointerState.allocPointerId(pointerState);
                // All eight ids in use: the press is dropped.
                if (p.pointerId == -1) {
                    return;
                }

                p.mapId = mappedItem.mapId;
                p.x = mappedItem.x;
                p.y = mappedItem.y;
                // The first finger uses ACTION_DOWN, later ones ACTION_POINTER_DOWN with their
                // index in bits 8 and up; the pointer id serves as that index because
                // allocPointerId returns the lowest free id.
                if (pointerState.pointers.size() == 0) {
                    pointerState.action = MotionEvent.ACTION_DOWN;
                } else {
                    pointerState.action = p.pointerId<<8 | MotionEvent.ACTION_POINTER_DOWN;
                }
                PointerState.addPointer(pointerState, p);
                MotionEvent event = buildMotionEvent(pointerState);

                mListener.onTouchMotionEvent(event, width, height);
            }
        } else if (eventType == MotionEvent.ACTION_UP) {
            p = PointerState.findByMapId(pointerState, mappedItem.mapId);

            if (p != null) {
                int index;
                // Lifting the last finger is ACTION_UP; otherwise ACTION_POINTER_UP with the
                // finger's index, looked up while the finger is still held.
                if (pointerState.pointers.size() == 1) {
                    pointerState.action = MotionEvent.ACTION_UP;
                } else {
                    index = PointerState.indexOfPointer(pointerState, p.pointerId);
                    if (index == -1) {
                        return;
                    }
                    pointerState.action = index<<8 | MotionEvent.ACTION_POINTER_UP;
                }

                MotionEvent event = buildMotionEvent(pointerState);
                mListener.onTouchMotionEvent(event, width, height);
                // Removed only after dispatch, so the event above still lists the lifted finger.
                PointerState.removePointer(pointerState, p.pointerId);
            }
        }
    }

    /**
     * Values of MappingItem.eventType and moveAxis; -1 marks a field missing from the JSON.
     */
    private static final int AXIS_TYPE_MULTI_POINTER = -1;
    private static final int EVENT_TYPE_IGNORED = -1;
    private static final int EVENT_TYPE_KEY_EVENT = 0;
    private static final int EVENT_TYPE_AXIS_EVENT = 1;
    private static final int EVENT_TYPE_MULTI_POINTER = 2;

    /**
     * Axis pair indices, compared with keyCode for eventType 0 items and with moveAxis for
     * eventType 2 items.
     */
    private static final int KEY_EVENT_AXIS_LEFT_STICK = 0;
    private static final int KEY_EVENT_AXIS_RIGHT_STICK = 1;
    private static final int KEY_EVENT_AXIS_TRIGGERS = 2;
    private static final int KEY_EVENT_AXIS_HAT = 3;

    private static final int KEY_CODE_IGNORED = -1;

    public GamepadMapper(Context context, String gameName, TouchListener listener) {
        // Start from the resting axis values.
        lastAxisState = new AxisState();
        AxisState.setDefaults(lastAxisState);

        mListener = listener;
        // Loading finishes later on another thread, so input arriving before then passes through
        // unmapped.
        loadMappings(context, gameName);
    }

    /**
     * Replaces the mapping table from a JSON object with width, height and a mapping array; it
     * runs on the loader thread and holds the mapper's monitor, so input handlers never see a
     * half-built list.
     */
    static void parseMappings(GamepadMapper mapper, String mappingInput) {

        synchronized (mapper) {

            // Null or empty input leaves the current table in place.
            if (mappingInput == null || mappingInput.length() <= 0) {
                return;
            }
            mapper.mappings.clear();

            try {
                JSONObject jsonObject = new JSONObject(mappingInput);
                // Width and height are applied before the array is read, so they stay set even if
                // a later element fails to parse.
                mapper.width = jsonObject.optInt("width", 1280);
                mapper.height = jsonObject.optInt("height", 720);
                JSONArray jsonArray = jsonObject.optJSONArray("mapping");
                if (jsonArray != null) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonItem = (JSONObject) jsonArray.opt(index);
                        if (jsonItem == null) {
                            continue;
                        }

                        MappingItem item = new MappingItem();
                        // Absent fields default to -1, and the checks below drop any item lacking
                        // mapId, eventType, keyCode, x or y; moveAxis and radius may stay -1.
                        item.mapId = jsonItem.optInt("mapId", KEY_CODE_IGNORED);
                        item.desc = jsonItem.optString("desc");
                        item.eventType = jsonItem.optInt("eventType", EVENT_TYPE_IGNORED);
                        item.keyCode = jsonItem.optInt("keyCode", KEY_CODE_IGNORED);
                        item.x = jsonItem.optInt("x", -1);
                        item.y = jsonItem.optInt("y", -1);
                        item.moveAxis = jsonItem.optInt("moveAxis", AXIS_TYPE_MULTI_POINTER);
                        item.radius = jsonItem.optInt("radius", -1);

                        if (item.mapId == -1) {
                            continue;
                        }
                        if (item.eventType == EVENT_TYPE_IGNORED) {
                            continue;
                        }
                        if (item.keyCode == KEY_CODE_IGNORED) {
                            continue;
                        }
                        if (item.x == -1 || item.y == -1) {
                            continue;
                        }

                        mapper.mappings.add(item);
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // Items added before a parse error stay in the table.
                e.printStackTrace();
            }

            Log.i(TAG, "gamepad mapping items:");
            for (MappingItem item : mapper.mappings) {
                Log.i(TAG, item.toString());
            }
        }
    }

    /**
     * Drops the table and all held fingers without sending lift events; lastAxisState and the
     * pending action are left as they were.
     */
    public void reset() {
        synchronized (this) {
            mappings.clear();
            pointerState.pointers.clear();
            pointerState.pointerMask = 0;
        }
    }

    /**
     * Clears the table and fingers at once, then reads mapping.<gameName>.json from a per-package
     * folder in external storage on a new thread; the caller returns before the file is parsed.
     */
    public void loadMappings(final Context context, final String gameName) {

        synchronized (this) {
            mappings.clear();
            pointerState.pointers.clear();
            pointerState.pointerMask = 0;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String mapping = null;
                File mappingFile = new File(Environment.getExternalStorageDirectory().getPath() + "/qcom/"
                        + context.getPackageName() + "/mapping." + gameName + ".json");
                FileInputStream inputStream = null;
                try {
                    if (mappingFile.exists()) {
                        inputStream = new FileInputStream(mappingFile);
                        // The buffer is sized from the file length and decoded as UTF-8 once
                        // filled.
                        int size = (int)mappingFile.length();
                        byte[] buffer = new byte[size];
                        int offset = 0;
                        while (offset < buffer.length) {
                            offset = inputStream.read(buffer, offset, buffer.length - offset);
                        }
                        mapping = new String(buffer, "UTF-8");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A missing, unreadable or empty file keeps the table empty, so the handlers keep
                // returning false.
                if (!TextUtils.isEmpty(mapping)) {
                    parseMappings(GamepadMapper.this, mapping);
                }
            }
        });
        thread.start();
    }

    /**
     * Maps a gamepad button to a press or lift of the finger of the first eventType 2 item with
     * that keyCode; returns true when the event is consumed.
     */
    public synchronized boolean onKeyEvent(KeyEvent event) {
        if (mListener == null) {
            return false;
        }
        if (mappings.isEmpty()) {
            return false;
        }
        int keyCode = event.getKeyCode();

        // Non-gamepad keys, such as keyboard keys, are left to the caller.
        if (!KeyEvent.isGamepadButton(keyCode)) {
            return false;
        }

        MappingItem foundItem = null;
        for (MappingItem item : mappings) {
            if (item.keyCode == keyCode && item.eventType == GamepadMapper.EVENT_TYPE_MULTI_POINTER) {
                foundItem = item;
                break;
            }
        }
        if (foundItem == null) {
            // Unmapped gamepad keys are still consumed
            return true;
        }
        final int action;
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                action = MotionEvent.ACTION_DOWN;
                break;
            case KeyEvent.ACTION_UP:
                action = MotionEvent.ACTION_UP;
                break;
            // Other actions, such as ACTION_MULTIPLE, are consumed without a touch.
            default:
                return true;
        }

        dispatchItem(action, foundItem);

        return true;
    }

    /**
     * Turns changed joystick axis pairs into finger drags and hat changes into presses; returns
     * false only at the early checks, otherwise true even when nothing was mapped.
     */
    public synchronized boolean onMotionEvent(MotionEvent event) {
        if (mListener == null) {
            return false;
        }
        if (mappings.isEmpty()) {
            return false;
        }

        // Compared by equality, so the source must be exactly SOURCE_JOYSTICK with no other bits
        // set.
        if (event.getSource() != InputDevice.SOURCE_JOYSTICK) {
            return false;
        }

        // Pairs: 0 is left stick X/Y, 1 right stick Z/RZ, 2 left and right triggers, 3 hat X/Y.
        final AxisState currState = new AxisState();
        currState.axes[0].x = event.getAxisValue(MotionEvent.AXIS_X);
        currState.axes[0].y = event.getAxisValue(MotionEvent.AXIS_Y);
        currState.axes[1].x = event.getAxisValue(MotionEvent.AXIS_Z);
        currState.axes[1].y = event.getAxisValue(MotionEvent.AXIS_RZ);
        currState.axes[2].x = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        currState.axes[2].y = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        currState.axes[3].x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        currState.axes[3].y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

        final int[] axisIds = new int[]{
                KEY_EVENT_AXIS_LEFT_STICK,
                KEY_EVENT_AXIS_RIGHT_STICK,
                KEY_EVENT_AXIS_TRIGGERS,
                KEY_EVENT_AXIS_HAT
        };

        boolean sendMultiPointerTouches = false;
        for (int i = 0; i < NUM_AXES; i++) {
            // Exact float comparison; a change in either value of the pair reprocesses it.
            if (lastAxisState.axes[i].x == currState.axes[i].x &&
                    lastAxisState.axes[i].y == currState.axes[i].y) {
                continue;
            }
            MappingItem foundItem = null;
            for (MappingItem item : mappings) {
                // An eventType 0 item whose keyCode equals this pair index turns the pair into a
                // drag finger of its own.
                if (item.eventType == EVENT_TYPE_KEY_EVENT && item.keyCode == axisIds[i]) {
                    foundItem = item;
                    break;
                }
            }
            if (foundItem != null) {
                {
                    // Either the stick rest pair or 0,0 counts as rest, so triggers and hat have a
                    // rest state too.
                    final boolean atRest = currState.axes[i].x == STICK_REST_VALUE && currState.axes[i].y == STICK_REST_VALUE ||
                            currState.axes[i].x == 0.0f && currState.axes[i].y == 0.0f;
                    // The first change away from rest presses the finger at the item's base point;
                    // the offset is applied from the next change on. A stick at rest presses none.
                    PointerInfo p = PointerState.findByMapId(pointerState, foundItem.mapId);
                    if (p == null) {
                        if (atRest) {
                            continue;
                        }
                        p = new PointerInfo();
                        p.pointerId = PointerState.allocPointerId(pointerState);
                        if (p.pointerId == -1) {
                            continue;
                        }

                        p.mapId = foundItem.mapId;
                        p.x = foundItem.x;
                        p.y = foundItem.y;
                        if (pointerState.pointers.size() == 0) {
                            pointerState.action = MotionEvent.ACTION_DOWN;
                        } else {
                            pointerState.action = p.pointerId << 8 | MotionEvent.ACTION_POINTER_DOWN;
                        }
                        PointerState.addPointer(pointerState, p);
                        MotionEvent ev = buildMotionEvent(pointerState);
                        mListener.onTouchMotionEvent(ev, width, height);
                        continue;
                    }

                    // The offset is the axis value times radius from the base point, cut to whole
                    // pixels: base 200, 500, radius 100 and readings 0.5, -0.25 give 250, 475.
                    p.x = (int) (foundItem.x + currState.axes[i].x * foundItem.radius);
                    p.y = (int) (foundItem.y + currState.axes[i].y * foundItem.radius);

                    // Stick back at rest: lift the pointer
                    if (atRest) {
                        // The lift mirrors dispatchItem: ACTION_UP for the last finger, otherwise
                        // ACTION_POINTER_UP with its index, with removal only after sending.
                        if (pointerState.pointers.size() == 1) {
                            pointerState.action = MotionEvent.ACTION_UP;
                        } else {
                            int index = PointerState.indexOfPointer(pointerState, p.pointerId);
                            if (index == -1) {
                                continue;
                            }
                            pointerState.action = index << 8 | MotionEvent.ACTION_POINTER_UP;
                        }
                        MotionEvent ev = buildMotionEvent(pointerState);
                        mListener.onTouchMotionEvent(ev, width, height);
                        PointerState.removePointer(pointerState, p.pointerId);
                    } else {
                        pointerState.action = MotionEvent.ACTION_MOVE;
                        // Moves are gathered and sent as one ACTION_MOVE once every pair is
                        // processed.
                        sendMultiPointerTouches = true;
                    }
                }
            } else {

                // With no drag item for this pair, every eventType 2 item whose moveAxis equals
                // the pair shifts its finger, but only while its button holds it down.
                for (MappingItem item : mappings) {
                    if (item.eventType == EVENT_TYPE_MULTI_POINTER && item.moveAxis == axisIds[i]) {
                        PointerInfo p = PointerState.findByMapId(pointerState, item.mapId);
                        if (p == null) {
                            continue;
                        }

                        pointerState.action = MotionEvent.ACTION_MOVE;
                        p.x = (int) (item.x + currState.axes[i].x * item.radius);
                        p.y = (int) (item.y + currState.axes[i].y * item.radius);

                        sendMultiPointerTouches = true;
                    }
                }
            }
        }

        if (sendMultiPointerTouches) {
                // A press or lift of another pair in this event may have set the action since.
                pointerState.action = MotionEvent.ACTION_MOVE;
                MotionEvent ev = buildMotionEvent(pointerState);
                mListener.onTouchMotionEvent(ev, width, height);
        }

        // Re-enters the monitor already held by this synchronized method. Hat presses go through
        // dispatchItem, so a held hat direction keeps its finger until the hat returns to 0.
        synchronized (this) {
            // Hat X: key code 2 for left, 3 for right
            if (lastAxisState.axes[3].x != currState.axes[3].x) {
                // On release the direction comes from the previous value, since the current one is
                // 0; any nonzero value other than 1.0 counts as left. So last 1.0 to 0 lifts code
                // 3, and 0 to -1.0 presses code 2.
                int hatKeyCode = 2;
                int eventType;
                if (currState.axes[3].x == 0.0f) {
                    eventType = MotionEvent.ACTION_UP;
                    if (lastAxisState.axes[3].x == 1.0f) {
                        hatKeyCode = 3;
                    }
                } else {
                    eventType = MotionEvent.ACTION_DOWN;
                    if (currState.axes[3].x == 1.0f) {
                        hatKeyCode = 3;
                    }
                }
                // Looks up eventType 1 items by hat code; an unmapped direction sends nothing.
                MappingItem foundItem = null;
                for (MappingItem item : mappings) {
                    if (item.eventType == EVENT_TYPE_AXIS_EVENT && item.keyCode == hatKeyCode) {
                        foundItem = item;
                        break;
                    }
                }
                if (foundItem != null) {
                    dispatchItem(eventType, foundItem);
                }
            }

            // Hat Y: key code 0 for up, 1 for down
            if (lastAxisState.axes[3].y != currState.axes[3].y) {
                // Same scheme on Y: 1.0 is code 1 and any other nonzero value code 0, so last 1.0
                // to 0 lifts code 1.
                int hatKeyCode = 0;
                int eventType;
                if (currState.axes[3].y == 0.0f) {
                    eventType = MotionEvent.ACTION_UP;
                    if (lastAxisState.axes[3].y == 1.0f) {
                        hatKeyCode = 1;
                    }
                } else {
                    eventType = MotionEvent.ACTION_DOWN;
                    if (currState.axes[3].y == 1.0f) {
                        hatKeyCode = 1;
                    }
                }

                MappingItem foundItem = null;
                for (MappingItem item : mappings) {
                    if (item.eventType == EVENT_TYPE_AXIS_EVENT && item.keyCode == hatKeyCode) {
                        foundItem = item;
                        break;
                    }
                }
                if (foundItem != null) {
                    dispatchItem(eventType, foundItem);
                }
            }
        }

        // Saved for the next call's change checks, after the hat handling that still needs the old
        // values.
        AxisState.copy(lastAxisState, currState);
        return true;
    }
}
