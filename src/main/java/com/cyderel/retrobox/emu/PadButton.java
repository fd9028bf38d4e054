/*
 * A round button of the virtual gamepad that carries one bit mask and, while autoRepeat is set, a
 * turbo counter for each of two players. isPressed only hit-tests; the pressed flag and the
 * counters are the state the gamepad reads.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;

import java.util.Arrays;

public class PadButton extends VirtualControl {

    public int mask;
    public boolean pressed;
    public boolean autoRepeat;
    public int repeatRate;

    /** Each player's turbo counter; -1 while released. */
    public int[] counters = {-1, -1};

    private final int image;
    private final int pressedImage;

    public PadButton(Context context, float viewScale, int id, int mask, int image, int pressedImage) {
        super(context, viewScale, id, 40);
        this.mask = mask;
        this.image = image;
        this.pressedImage = pressedImage;
    }

    public boolean isPressed(float x, float y) {
        return contains(x, y);
    }

    @Override
    public void release() {
        pressed = false;
    }

    @Override
    public void resetState() {
        release();
        Arrays.fill(counters, -1);
    }

    /** Advances each running turbo counter, within the cycle that commitInputState counts. */
    @Override
    public void tick() {
        for (int i = 0; i < counters.length; i++) {
            // A running counter cycles from 0 to 30 / repeatRate - 1 in integer division. Rate 15
            // gives 30 / 15 = 2, so it goes 0, 1, 0, 1; rate 30 keeps it at 0. A released counter
            // stays at -1.
            if (autoRepeat && counters[i] >= 0) counters[i] = (counters[i] + 1) % (30 / repeatRate);
        }
    }

    @Override
    public void update(int player, int index) {
        counters[player] = index;
    }
}
