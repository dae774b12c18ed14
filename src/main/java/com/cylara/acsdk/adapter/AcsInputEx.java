/*
 * Turns Android touch, key, sensor and location callbacks into reusable input samples and forwards
 * them to whichever player IPlayer.player() currently returns. The static controllable flag gates
 * almost every path, and the listener callbacks also check the per-instance inputDisabled flag, so
 * either one can silence input. Every sample object is static and reused, so each send overwrites
 * the contents of the previous sample of that kind. Touch times are mapped onto the NTP-based
 * clock through an offset learned on the first touch. Once setLandscape has chosen an orientation,
 * real accelerometer readings are replaced by a fixed one.
 */
package com.cylara.acsdk.adapter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.extend.ExtendDispatcher;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.cylara.acsdk.sensorlocation.SensorControl;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;

import org.json.JSONObject;

public final class AcsInputEx extends AcsInput implements View.OnTouchListener,
        View.OnKeyListener, SensorEventListener, LocationListener {

    private static final String TAG = "AcsInputEx";

    //reused samples
    private static final AcsInput.KeySample       keySample       = new AcsInput.KeySample();
    private static final JoypadSample             joypadSample    = new JoypadSample();
    private static final AcsInput.TouchSample     touchSample     = new AcsInput.TouchSample();
    private static final AcsInput.SensorSample    accelSample     = new AcsInput.SensorSample();
    /**
     * Holds GPS fixes, which onLocationChanged sends under sensor type 100.
     */
    private static final AcsInput.SensorSample    locationSample  = new AcsInput.SensorSample();
    /**
     * Filled only by sendCellInfo, under sensor type 101.
     */
    private static final AcsInput.SensorSample    cellSample      = new AcsInput.SensorSample();
    private static final AcsInput.TouchSample     historyTouchSample  = new AcsInput.TouchSample();   //reused for historical touch points in onTouch
    /**
     * A zero offset means the offset has not been learned yet: onTouch fills it on the first
     * touch, and resetTimeCheckers sets it back to zero.
     */
    private static final ClockHolder              timeSync        = new ClockHolder();                //offset between uptime and ntp time
    /**
     * Last colon-separated GPS string built by sendGpsInfo, with the cell id appended when one is
     * known.
     */
    private static String lastGpsInfo = "";

    /**
     * With the offset back at zero, the next onTouch measures it again against the current NTP
     * time.
     */
    public static void resetTimeCheckers() {
        timeSync.clock.setOffset(0);
    }

    public static native void nativeReset(int x, int y);

    static native void nativeHandleKeyEvent(AcsInput.KeySample sample);

    static native void nativeHandleTouchEvent(AcsInput.TouchSample sample);

    static native void nativeHandleSensorEvent(AcsInput.SensorSample sample);

    /**
     * Clears the forced orientation only while it still equals flag, so a reset for an older
     * orientation leaves a newer setting in place; flag must be non-null because equals is called
     * on it. While landscape is null, onSensorChanged drops accelerometer events instead of
     * forwarding the real readings.
     */
    public static void resetLandscape(Boolean flag) {
        if (flag.equals(landscape)) {
            landscape = null;
        }
    }

    /**
     * Only arrays of exactly six values are sent; any other length is ignored without a log.
     * cellType only chooses the log format (1 logs lac and cid, 2 logs sid, nid and bid, any other
     * value logs nothing) and is not put into the sample; the logged values are truncated to int.
     */
    public static void sendCellInfo(int cellType, float[] cellData) {
        if (!controllable)
            return;

        if (cellData.length == 6) {
            cellSample.setSample(101, cellData);
            if (cellType == 1) {
                Log.info(TAG, String.format("cell_type=%d:mcc=%d:mnc=%d:lac=%d:cid=%d", (int)cellData[0], (int)cellData[1], (int)cellData[2], (int)cellData[3], (int)cellData[4]));
            } else if (cellType == 2) {
                Log.info(TAG, String.format("cell_type=%d:mcc=%d:sid=%d:nid=%d:bid=%d", (int)cellData[0], (int)cellData[1], (int)cellData[2], (int)cellData[3], (int)cellData[4]));
            }

            IPlayer.player().sendSensorEvent(cellSample);
        }
    }

    /**
     * Sends the cell id string as a _BASE_STATION_INFO action and skips the send when the string
     * is empty; JSON or send exceptions are printed and swallowed.
     */
    public static void sendBaseStationInfo() {
        if (!controllable)
            return;

        try {
            String cellId = LocationControl.getCellIdString();
            if (!cellId.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "_BASE_STATION_INFO");
                jsonObject.put("data", cellId);
                IPlayer.player().sendAction(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a string such as
     * latitude=..:longitude=..:altitude=..:speed=..:bearing=..:accuracy=.., appends a colon and
     * the cell id when that id is non-empty, caches the result in lastGpsInfo and sends it as a
     * _GPS_INFO action. Any exception, including one from a null location, is only printed.
     */
    public static void sendGpsInfo(Location location) {
        try {
            if (!controllable)
                return;

            StringBuilder builder = new StringBuilder();
            builder.append("latitude=" + location.getLatitude());
            builder.append(":longitude=" + location.getLongitude());
            builder.append(":altitude=" + location.getAltitude());
            builder.append(":speed=" + location.getSpeed());
            builder.append(":bearing=" + location.getBearing());
            builder.append(":accuracy=" + location.getAccuracy());

            String cellId = LocationControl.getCellIdString();
            if (!cellId.isEmpty()) {
                lastGpsInfo = builder.toString() + ":" + cellId;
            } else {
                lastGpsInfo = builder.toString();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "_GPS_INFO");
            jsonObject.put("data", lastGpsInfo);
            IPlayer.player().sendAction(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a _GPS_INFO action with empty data, telling the cloud that there is no location fix.
     */
    public static void sendEmptyLocation() {
        if (!controllable)
            return;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "_GPS_INFO");
            jsonObject.put("data", "");
            IPlayer.player().sendAction(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by every input path in this class except setLandscape. When false, the key, touch,
     * joypad, sensor, cell and GPS inputs are dropped.
     */
    public static void setControllable(boolean flag) {
        controllable = flag;
        Log.info(TAG, "mControllable=" + controllable);
    }

    /**
     * Synthesizes a virtual-keyboard KeyEvent whose down time and event time are both the current
     * uptime, with no repeat and no meta state, and then copies it into the shared keySample.
     */
    public static void sendKeyEvent(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(now, now, action, keyCode, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD);
        if (!controllable)
            return;

        keySample.fromKeyEvent(keyEvent);
        IPlayer.player().sendKeyEvent(keySample);
    }

    /**
     * A press is a down immediately followed by an up, and each gets its own uptime stamp.
     */
    public static void sendKeyPress(int keyCode) {
        sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        sendKeyEvent(KeyEvent.ACTION_UP, keyCode);
    }

    /**
     * The motion event is copied into the one shared joypadSample before sending.
     */
    public static void sendJoypadSample(MotionEvent motionEvent) {
        if (!controllable)
            return;

        joypadSample.fromMotionEvent(motionEvent);
        IPlayer.player().sendJoypadSample(joypadSample);
    }

    //-----------------------------------------------------------------

    private static Boolean landscape;
    /**
     * Starts true, so input flows until setControllable(false) is called.
     */
    private static boolean controllable = true;

    /**
     * A null flag is ignored and keeps the current orientation. Otherwise the orientation is
     * recorded and a fixed accelerometer reading is sent at once, with the large component on x
     * for landscape and on y for portrait. onSensorChanged then sends that same reading in place
     * of each real accelerometer event.
     */
    public static void setLandscape(Boolean flag) {
        if (flag == null)
            return;

        landscape = flag;
        if (flag) {
            accelSample.setSample(Sensor.TYPE_ACCELEROMETER, new float[]{9.805292F, 0.055096008F, 0.11618071F});
        } else {
            accelSample.setSample(Sensor.TYPE_ACCELEROMETER, new float[]{-0.055096008F, 9.805292F, 0.11618071F});
        }

        IPlayer.player().sendSensorEvent(accelSample);
    }

    /**
     * Passes true to setReverseXY only when the lock is requested and PlayerFragment reports that
     * the activity does not auto-rotate; every other case passes false.
     */
    public static void setAutoRotateLock(boolean flag) {
        setReverseXY(flag && !PlayerFragment.activityAutoRotate());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (inputDisabled)
            return true;

        if (!controllable)
            return true;

        keySample.fromKeyEvent(event);
        IPlayer.player().sendKeyEvent(keySample);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (inputDisabled)
            return true;

        if (!controllable)
            return true;

        // The offset is learned once, as uptime minus NTP time, so that later uptime stamps can be
        // converted to clock time by toClockTime.
        if (timeSync.clock.getOffset() == 0) {
            synchronized (timeSync.clock) {
                timeSync.clock.setOffset(SystemClock.uptimeMillis() - Clock.nativeNtpTime());
            }
        }

        TouchSample sample = touchSample;
        sample.fromMotionEvent(motionEvent);
        // A cancelled gesture reaches the player as an up, so the remote side sees the gesture
        // end.
        if (sample.action == MotionEvent.ACTION_CANCEL) {
            sample.action = MotionEvent.ACTION_UP;
        }

        //send historical touch points one by one
        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // A second shared sample is used so that touchSample, which already holds the current
            // event, is not overwritten by the replay.
            TouchSample latest = historyTouchSample;
            latest.downTime = timeSync.clock.toClockTime(motionEvent.getDownTime());
            latest.action = motionEvent.getAction();
            latest.fingerCount = motionEvent.getPointerCount();

            int historySize = motionEvent.getHistorySize();
            int fingerCount = motionEvent.getPointerCount();
            for (int h = 0; h < historySize; ++h) {
                for (int f = 0; f < fingerCount; ++f) {
                    // Each historical point goes alone, as the one finger in fingers[0].
                    latest.fingerCount = 1;
                    latest.fingers[0].id = motionEvent.getPointerId(f);
                    latest.fingers[0].x = motionEvent.getHistoricalX(f, h);
                    latest.fingers[0].y = motionEvent.getHistoricalY(f, h);
                    // Each historical time goes through the same learned offset as downTime.
                    latest.eventTime = timeSync.clock.toClockTime(motionEvent.getHistoricalEventTime(h));
                    IPlayer.player().sendTouchEvent(AcsInput.normalizeTouch(latest));
                }
            }
        }

        // The current event is sent last, after any history, so the player receives points in time
        // order.
        IPlayer.player().sendTouchEvent(AcsInput.normalizeTouch(touchSample));

        // Only the first finger's down posts the scroll status, because a secondary pointer's down
        // has a different getAction value.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ExtendDispatcher.postSceneStatus("scroll", "on");
        }
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (inputDisabled)
            return;

        if (sensorEvent == null)
            return;

        if (!controllable)
            return;

        if (!SensorControl.accept(sensorEvent))
            return;

        accelSample.setSample(sensorEvent.sensor.getType(),
                Clock.nativeNtpTime(),
                sensorEvent.accuracy,
                sensorEvent.values);

        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (landscape != null) {
                if (landscape) {
                    accelSample.setSample(sensorEvent.sensor.getType(), new float[]{9.805292F, 0.055096008F, 0.11618071F});
                } else {
                    accelSample.setSample(sensorEvent.sensor.getType(), new float[]{-0.055096008F, 9.805292F, 0.11618071F});
                }
                IPlayer.player().sendSensorEvent(accelSample);
            }
        } else {
            IPlayer.player().sendSensorEvent(accelSample);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (inputDisabled)
            return;

        if (location == null)
            return;

        if (IPlayer.getFeature() == IPlayer.ACS_PLAYER) {

            if (controllable) {
                final AcsInput.SensorSample sample = locationSample;
                Bundle extras = location.getExtras();
                int satellites = extras != null ? extras.getInt("satellites") : 0;
                sample.setSample(100, Clock.nativeNtpTime(), satellites,
                        new float[] {
                                location.getAccuracy(),
                                (float)location.getLongitude(),
                                (float)location.getLatitude(),
                                (float)location.getAltitude(),
                                location.getBearing(),
                                location.getSpeed()
                        });

                Log.info(TAG, "Location = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f",
                        sample.values[0], sample.values[1], sample.values[2],
                        sample.values[3], sample.values[4], sample.values[5]);
                IPlayer.player().sendSensorEvent(sample);
            }

            LocationControl.reportCellInfo();
        }

        if (IPlayer.getFeature() == IPlayer.HMTP_PLAYER) {
            sendGpsInfo(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.info(TAG, "status = " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.info(TAG, provider + " ON");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.info(TAG, provider + " OFF");
    }

    /**
     * A per-instance switch, separate from the static controllable flag; it silences only this
     * listener's callbacks, not the static senders.
     */
    private boolean inputDisabled = false;
    public void setInputDisabled(boolean flag) {
        inputDisabled = flag;
    }
}
