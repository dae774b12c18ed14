/*
 * Converts Android touch and key events to plain samples and rebuilds events from samples.
 * Timestamps are rebased through two static TimeCheckers, one for touch and one for keys, each
 * holding a Clock offset. Capture (fromMotionEvent, fromKeyEvent) sets the offset so that stored
 * times follow native NTP time. Replay (toMotionEvent, toKeyEvent) sets the offset on ACTION_DOWN,
 * so a gesture's down time lands on the current uptime. Touch coordinates can be scaled to 0..1 by
 * the size from setViewSize, with a quarter-turn when reverseXY is on.
 */
package com.cylara.acsdk.core;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylara.utils.Log;

public class AcsInput {
  public static native void nativeClassInit();

  /**
   * Zeroing both offsets lets the next syncClock or ACTION_DOWN set a fresh one.
   */
  public static void resetTimeCheckers() {
    keyTimeChecker.reset();
    touchTimeChecker.reset();
  }

  /**
   * An offset of 0 marks the clock as not started; lastTime and startTime hold uptime milliseconds
   * for the gesture being replayed.
   */
  static class TimeChecker {
    final Clock clock = new Clock();
    long lastTime;
    long startTime;

    void reset() {
      clock.setOffset(0);
      lastTime = 0;
      startTime = 0;
    }

    /**
     * Sets offset to uptime minus NTP time only while it is 0, so toClockTime then turns an uptime
     * stamp into NTP time; later calls keep the first offset.
     */
    void syncClock() {
      if (clock.getOffset() == 0) {
        synchronized (clock) {
          clock.setOffset(SystemClock.uptimeMillis() - Clock.nativeNtpTime());
        }
      }
    }

    /**
     * Only ACTION_DOWN can start the clock, and it returns false if an offset is already set,
     * whether by an earlier DOWN or by syncClock. Example: downTimeAbs 5000 at uptime 1200 gives
     * offset -3800, so lastTime and startTime become 1200.
     */
    boolean tryStartClock(int action, long downTimeAbs) {
      if (action != MotionEvent.ACTION_DOWN) {
        return true;
      } else {
        synchronized (clock) {
          if (clock.getOffset() != 0) {
            return false; // already MotionEvent.ACTION_DOWN
          } else {
            clock.setOffset(SystemClock.uptimeMillis() - downTimeAbs);
            lastTime = clock.toAbsoluteTime(downTimeAbs);
            startTime = lastTime;
            return true;
          }
        }
      }
    }
  }

  private static final TimeChecker touchTimeChecker = new TimeChecker();
  private static final TimeChecker keyTimeChecker = new TimeChecker();

  private static int viewWidth, viewHeight;
  private static boolean reverseXY;
  /**
   * Scales fingers in place, and only once both view dimensions are positive. Example: on a
   * 1000x500 view, (250,100) becomes (0.25,0.2), and with reverseXY it becomes (0.2,0.75).
   */
  public static TouchSample normalizeTouch(TouchSample s) {
    if (viewWidth > 0 && viewHeight > 0) {
      for (int fi=0; fi<s.fingerCount; fi++) {
        TouchFinger f = s.fingers[fi];
        f.x /= viewWidth;
        f.y /= viewHeight;
        if (reverseXY) { float w = f.x; f.x = f.y; f.y = 1.0f-w; /* swap x and y, x=0 becomes y=1 */ }
      }
    }
    return s;
  }
  /**
   * Undoes the swap first, then scales. Example: (0.2,0.75) with reverseXY becomes (0.25,0.2),
   * which is (250,100) on a 1000x500 view.
   */
  public static TouchSample denormalizeTouch(TouchSample s) {
    if (viewWidth > 0 && viewHeight > 0) {
      for (int fi=0; fi<s.fingerCount; fi++) {
        TouchFinger f = s.fingers[fi];
        if (reverseXY) { float w = f.x; f.x = 1.0f-f.y; f.y = w; /* swap x and y, y=1 becomes x=0 */ }
        f.x *= viewWidth;
        f.y *= viewHeight;
      }
    }
    return s;
  }
  
  public static void setViewSize(int width, int height) {
    Log.info("AcsInput", "viewUpdate(" + width + ", " + height + ")");
    viewWidth = width;
    viewHeight = height;
  }
  
  public static void setReverseXY(boolean value) {
    reverseXY = value;
    Log.info("AcsInput", "reverseXY = " + reverseXY);
  }

  public static class TouchFinger {
    public int id;
    public float x;
    public float y;

    @Override
    public String toString() {
      return String.format("%d,%.3f,%.3f", id, x, y);
    }
  }

  public static class TouchSample {

    public int id;
    public long downTime;
    public long eventTime;
    public int action;
    public int fingerCount;
    /**
     * fingerCount must not exceed these 12 preallocated fingers; fromMotionEvent fills one per
     * pointer.
     */
    public final TouchFinger[] fingers = createFingers(12);

    /**
     * action keeps the full getAction value, pointer-index bits included; times are stored as
     * clock time after the touch checker is synced.
     */
    public TouchSample fromMotionEvent(MotionEvent e) {
      touchTimeChecker.syncClock();
      this.downTime = touchTimeChecker.clock.toClockTime(e.getDownTime());
      this.eventTime = touchTimeChecker.clock.toClockTime(e.getEventTime());
      this.action = e.getAction();
      this.fingerCount = e.getPointerCount();
      for (int i = 0; i < fingerCount; ++i) {
        this.fingers[i].id = e.getPointerId(i);
        this.fingers[i].x = e.getX(i);
        this.fingers[i].y = e.getY(i);
      }
      return this;
    }

    public MotionEvent toMotionEvent() {
      // A refused DOWN returns null; other actions pass here but still need a started clock, so a
      // MOVE or UP with no DOWN since the last reset returns null below.
      if (!touchTimeChecker.tryStartClock(action, downTime)) {
        Log.warn("AcsInput", "Already MotionEvent.ACTION_DOWN");
        return null;
      }

      if (touchTimeChecker.clock.getOffset() == 0) {
        Log.warn("AcsInput", "Already MotionEvent.ACTION_UP");
        return null;
      }

      final MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[fingerCount];
      final MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[fingerCount];
      for (int i = 0; i < fingerCount; i++) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = fingers[i].id;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        pp[i] = p;

        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = fingers[i].x;
        c.y = fingers[i].y;
        c.pressure = (action == MotionEvent.ACTION_UP)?0.0f:1.0f;
        pc[i] = c;
      }

      // The rebuilt event uses the uptime captured at the DOWN, not the sample's own down time.
      long downTime = touchTimeChecker.startTime;
      {
        // eventTime here is still the field; the local of the same name is declared further down.
        long s = touchTimeChecker.clock.toAbsoluteTime(eventTime);
        // keep the event time from going backwards
        if (s > touchTimeChecker.lastTime) {
          touchTimeChecker.lastTime = s;
        }
      }
      long eventTime = touchTimeChecker.lastTime;
      // UP or CANCEL ends the gesture; resetting lets the next DOWN start a new clock offset.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        synchronized (touchTimeChecker.clock) {
          touchTimeChecker.reset();
        }
      }

      // Fixed attributes for a synthetic touchscreen event with no meta or button state.
      int metaState = 0;
      int buttonState = 0;
      float xPrecision = 1.0f;
      float yPrecision = 1.0f;
      int deviceId = 1;
      int edgeFlags = 0;
      int source = InputDevice.SOURCE_TOUCHSCREEN;
      int flags = 0;
      return MotionEvent.obtain(
          downTime,
          eventTime,
          action,
          fingerCount,
          pp,
          pc,
          metaState,
          buttonState,
          xPrecision,
          yPrecision,
          deviceId,
          edgeFlags,
          source,
          flags);
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder(String.format("%d,%d,%d,%d,%d", id, downTime, eventTime, action, fingerCount));
      for (int i=0; i<fingerCount; i++) sb.append(",{").append(fingers[i]).append("}");
      return sb.toString();
    }

    private static TouchFinger[] createFingers(int count) {
      TouchFinger[] fingers = new TouchFinger[count];
      for (int i=0; i<count; i++) fingers[i] = new TouchFinger();
      return fingers;
    }
  }

  public static class SensorSample {
    public int id;
    public long timestamp;
    public int valueCount;
    public final float[] values = new float[8];
    public int sensorType;
    public int accuracy;

    /**
     * Uses the current NTP time and keeps the accuracy already stored in this sample.
     */
    public void setSample(int sensorType, float[] values) {
      setSample(sensorType, Clock.nativeNtpTime(), accuracy, values);
    }

    /**
     * As above, with the caller's timestamp and accuracy.
     */
    public void setSample(int sensorType, long timestamp, int accuracy, float[] values) {
      this.timestamp = timestamp;
      this.sensorType = sensorType;
      this.accuracy = accuracy;
      // At most 8 values are kept; extra values are dropped, and valueCount records how many were
      // copied.
      this.valueCount = Math.min(values.length, this.values.length);
      System.arraycopy(values, 0, this.values, 0, this.valueCount);
    }
  }

  public static class KeySample {
    public int id;
    public long downTime;
    public long eventTime;
    public int action;
    public int modifiers;
    public int keyCode;
    public int scanCode;

    public KeySample fromKeyEvent(KeyEvent e) {
      keyTimeChecker.syncClock();
      this.downTime = keyTimeChecker.clock.toClockTime(e.getDownTime());
      this.eventTime = keyTimeChecker.clock.toClockTime(e.getEventTime());
      this.action = e.getAction();
      this.modifiers = e.getModifiers();
      this.keyCode = e.getKeyCode();
      this.scanCode = e.getScanCode();
      return this;
    }

    /**
     * The clock-start result is not checked, so times map with whatever offset is set, 0 included;
     * repeat count, scan code and flags go in as 0, with the virtual keyboard device.
     */
    public KeyEvent toKeyEvent() {
      keyTimeChecker.tryStartClock(action, downTime);
      final long downTime = keyTimeChecker.clock.toSystemTime(this.downTime);
      final long eventTime = keyTimeChecker.clock.toSystemTime(this.eventTime);
      int source = InputDevice.SOURCE_KEYBOARD;
      return new KeyEvent(downTime, eventTime, action, keyCode, 0, modifiers, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source);
    }

    @Override
    public String toString() {
      return String.format("%d,%d,%d,%d,%d,%d,%d", id, downTime, eventTime, action, modifiers, keyCode, scanCode);
    }
  }
}
