package com.cyderel.retrobox.emu;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * The game activity: its virtual gamepad takes the screen's touches and sends them to the core.
 */
public class EmuActivity extends Activity {

    private VirtualGamepad gamepad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gamepad = new VirtualGamepad(this, 1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gamepad.handleTouch(event);
        gamepad.commitInputState(gamepad.getPlayerIndex());
        return true;
    }
}
