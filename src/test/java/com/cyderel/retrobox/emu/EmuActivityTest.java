/*
 * Drives the game activity with one tap on A and checks, in order, the messages logged under the
 * NativeBridge tag.
 */
package com.cyderel.retrobox.emu;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmuActivityTest {

    @Test
    public void touchOnAReachesTheCore() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmuActivity.class)
                .putExtra("ROM_FILE", "/data/game.iso");
        // setup() runs onCreate, which builds the gamepad before any touch arrives. The .iso
        // extension falls to the PSX core.
        Activity activity = Robolectric.buildActivity(EmuActivity.class, intent).setup().get();

        // A's default place on the 320 x 470 screen.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 288, 258, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 288, 258, 0));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeBridge");
        // The press sends bit 1 for player 0 and then the four axes centred at 127. Lifting sends
        // 0.
        assertEquals("buttons 0 1", logs.get(0).msg);
        assertEquals("axes 0 127 127 127 127", logs.get(1).msg);
        assertEquals("buttons 0 0", logs.get(2).msg);
    }
}
