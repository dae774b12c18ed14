/*
 * Holds one gamepad state as eight floats read from a MotionEvent and writes them to a ByteBuffer.
 * fromMotionEvent fills the fields and returns this, so the two calls chain.
 */
package com.cylara.acsdk.adapter;

import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class JoypadSample {

    private float axisX;
    private float axisY;
    private float axisZ;
    private float axisRz;
    private float hatX;
    private float hatY;
    private float leftTrigger;
    private float rightTrigger;

    public JoypadSample fromMotionEvent(MotionEvent event) {
        axisX = event.getAxisValue(MotionEvent.AXIS_X);
        axisY = event.getAxisValue(MotionEvent.AXIS_Y);
        axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
        axisRz = event.getAxisValue(MotionEvent.AXIS_RZ);
        hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        float lTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        float rTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        float brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);
        float gas = event.getAxisValue(MotionEvent.AXIS_GAS);
        // Each trigger merges with its paired axis by taking the larger value: lTrigger 0.3 with
        // brake 0.8 gives 0.8, and equal values pass through as they are.
        leftTrigger = (lTrigger == brake) ? lTrigger : Math.max(lTrigger, brake);
        rightTrigger = (rTrigger == gas) ? rTrigger : Math.max(rTrigger, gas);
        return this;
    }

    /**
     * Puts 32 bytes in the buffer's own byte order and needs that much room, or a
     * BufferOverflowException is thrown. flip then sets the limit to the end of the data and the
     * position to 0, so any bytes already in the buffer are read back along with these.
     */
    public ByteBuffer writeTo(ByteBuffer buffer) {
        buffer.putFloat(axisX);
        buffer.putFloat(axisY);
        buffer.putFloat(axisZ);
        buffer.putFloat(axisRz);
        buffer.putFloat(hatX);
        buffer.putFloat(hatY);
        buffer.putFloat(leftTrigger);
        buffer.putFloat(rightTrigger);
        buffer.flip();
        return buffer;
    }
}
