package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * A round control of the virtual gamepad. loadPrefs places it: its centre comes from the prefs
 * vpad_ID_x and vpad_ID_y, as fractions of the screen's width and height, else from its default
 * place; its diameter is a base size in dp times viewScale.
 */
abstract class VirtualControl {

    /**
     * Default places by id: {id, x, y}. On a grid of 0.2 by 0.1 of the screen no two controls of
     * one layout overlap, but A+B (28), which lies between A and B.
     */
    private static final float[][] PLACES = {
            {0, .9f, .55f}, {1, .7f, .55f}, {28, .8f, .55f}, {2, .6f, .95f}, {3, .4f, .95f},
            {12, .7f, .45f}, {13, .9f, .45f}, {26, .7f, .35f}, {27, .9f, .35f}, {25, .9f, .65f},
            {14, .1f, .05f}, {15, .9f, .05f}, {31, .5f, .05f}, {24, .5f, .15f}, {34, .9f, .15f},
            {36, .7f, .15f}, {37, .7f, .25f}, {38, .9f, .25f}, {35, .5f, .35f}, {39, .5f, .55f},
            {29, .1f, .95f}, {30, .9f, .95f},
            {16, .2f, .6f}, {17, .2f, .2f}, {32, .2f, .8f}, {33, .8f, .8f}};

    public boolean enabled;
    public int alpha;

    private final int id;
    private final Context context;
    private final float viewScale;
    private final float baseSize;

    protected float centerX;
    protected float centerY;
    protected float radius;

    VirtualControl(Context context, float viewScale, int id, float baseSize) {
        this.context = context;
        this.viewScale = viewScale;
        this.id = id;
        this.baseSize = baseSize;
    }

    public void loadPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float[] place = {id, .5f, .5f};
        for (float[] p : PLACES) {
            if (p[0] == id) place = p;
        }

        centerX = prefs.getFloat("vpad_" + id + "_x", place[1]) * metrics.widthPixels;
        centerY = prefs.getFloat("vpad_" + id + "_y", place[2]) * metrics.heightPixels;
        radius = baseSize * metrics.density * viewScale / 2;
    }

    protected boolean contains(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }

    /** Lets go of the control. */
    public abstract void release();

    /** Drops what touches left in the control, so that the next touch is a new press. */
    public void flush() {
        release();
    }

    public void resetState() {
        release();
    }

    /** One frame passes; of the controls, only a PadButton keeps time (its turbo counters). */
    public void tick() {
    }

    /** Sets where the player's turbo cycle stands; only a PadButton has one. */
    public void update(int player, int index) {
    }
}
