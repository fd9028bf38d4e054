/*
 * Stand-in for the bridge to the emulator's native core, which is not rebuilt here. It logs what
 * it is given, so that what reaches the core can be seen.
 */
package com.cyderel.retrobox;

import android.util.Log;

public class NativeBridge {

    private static final String TAG = "NativeBridge";

    /** A core setting. */
    public static void a(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    /** The pad's button bits for a player. */
    public static void a(int player, int buttons) {
        Log.i(TAG, "buttons " + player + " " + buttons);
    }

    /** The pad's analog axes for a player: left x, y, right x, y, each 0..254. */
    public static void a(int player, int lx, int ly, int rx, int ry) {
        Log.i(TAG, "axes " + player + " " + lx + " " + ly + " " + rx + " " + ry);
    }
}
