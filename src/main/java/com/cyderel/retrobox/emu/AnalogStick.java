package com.cyderel.retrobox.emu;

import android.content.Context;

/**
 * A stick whose axes run 0..254, 127 at the centre, right and down higher.
 */
public class AnalogStick extends VirtualControl {

    /** The touch that holds the stick, -1 while none does. */
    public int activeKeyId = -1;

    private final int[] images;
    private int buttonId;

    private float touchX;
    private float touchY;
    private float stickX;
    private float stickY;

    public AnalogStick(Context context, float viewScale, int id, int[] images) {
        super(context, viewScale, id, 96);
        this.images = images;
    }

    /** Keeps the point for press(). */
    public boolean isPressed(float x, float y) {
        touchX = x;
        touchY = y;
        return contains(x, y);
    }

    /** Moves the stick towards the point kept, held within its radius. */
    public void press() {
        float dx = touchX - centerX;
        float dy = touchY - centerY;
        float length = (float) Math.hypot(dx, dy);
        float scale = length > radius ? radius / length : 1;
        stickX = dx * scale;
        stickY = dy * scale;
    }

    public int getX() {
        return 127 + (int) (127 * stickX / radius);
    }

    public int getY() {
        return 127 + (int) (127 * stickY / radius);
    }

    public void resetAxes() {
        stickX = 0;
        stickY = 0;
    }

    public void setButtonId(int id) {
        buttonId = id;
    }

    @Override
    public void release() {
        activeKeyId = -1;
        resetAxes();
    }

    /** No touch holds the stick any more; its axes stay until the next touch event. */
    @Override
    public void flush() {
        activeKeyId = -1;
    }
}
