package com.cyderel.retrobox.emu;

import android.content.Context;

/**
 * A d-pad: up, down, left and right bits 16, 32, 64 and 128, or 256 to 2048 for WSC's second pad
 * (id 17).
 */
public class AxisButton extends VirtualControl {

    /** tan(22.5°): a point within 22.5° of an axis sets that direction alone. */
    private static final float DIAGONAL = 0.414f;

    /** The bits of the direction pressed, 0 when none. */
    public int mask;

    private final int up;
    private final int[] images;

    public AxisButton(Context context, float viewScale, int id, int[] images) {
        super(context, viewScale, id, 96);
        this.up = id == 17 ? 256 : 16;
        this.images = images;
    }

    public boolean isPressed(float x, float y) {
        mask = 0;

        if (!contains(x, y)) return false;

        float dx = x - centerX;
        float dy = y - centerY;

        if (Math.abs(dy) > DIAGONAL * Math.abs(dx)) mask |= dy < 0 ? up : up << 1;
        if (Math.abs(dx) > DIAGONAL * Math.abs(dy)) mask |= dx < 0 ? up << 2 : up << 3;

        return true;
    }

    @Override
    public void release() {
        mask = 0;
    }
}
