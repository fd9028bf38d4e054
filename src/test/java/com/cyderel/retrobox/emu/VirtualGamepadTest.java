/*
 * Builds a VirtualGamepad on a freshly created game activity for each case and checks the "buttons
 * P BITS" and "axes P LX LY RX RY" lines it logs under the NativeBridge tag. Each pad(...) call
 * clears the shared prefs and writes only the ones given, so the game file and those prefs alone
 * pick the layout. Touches are built as multi-pointer MotionEvents at the controls' default
 * places; hardware calls go straight to the pad.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pad as the game activity builds it, seen through what reaches the NativeBridge stand-in.
 * Places are the controls' default places on Robolectric's 320 x 470 screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualGamepadTest {

    /**
     * Each place is px(fraction of width, fraction of height). For example, A is (.9 * 320, .55 *
     * 470) = (288, 258.5).
     */
    private static final float[] A = px(.9f, .55f), B = px(.7f, .55f), AB = px(.8f, .55f),
            SELECT = px(.4f, .95f), X = px(.7f, .45f), TRIANGLE = px(.7f, .35f), SIX = px(.9f, .65f),
            ZL = px(.1f, .05f), MIC = px(.5f, .05f), MODE = px(.5f, .15f), R = px(.9f, .15f),
            CL = px(.9f, .25f), MACRO = px(.5f, .55f), L3 = px(.1f, .95f), DPAD = px(.2f, .6f),
            DPAD2 = px(.2f, .2f), LEFT_STICK = px(.2f, .8f), RIGHT_STICK = px(.8f, .8f);

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static float[] px(float x, float y) {
        return new float[]{x * 320, y * 470};
    }

    private static float[] shift(float[] place, float dx, float dy) {
        return new float[]{place[0] + dx, place[1] + dy};
    }

    /** A pad for the game file, with only the prefs given, as pairs of key and value. */
    private VirtualGamepad pad(String game, Object... keysAndValues) {
        // clear() runs first, so prefs from an earlier pad do not carry over.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putString(key, (String) value);
        }
        editor.commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmuActivity.class).putExtra("ROM_FILE", "/data/" + game);
        // Only create() is run. The activity's onCreate builds a gamepad of its own, but the test
        // drives only this one.
        return new VirtualGamepad(Robolectric.buildActivity(EmuActivity.class, intent).create().get(), 1f);
    }

    private static MotionEvent event(int action, float[]... places) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[places.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[places.length];
        for (int i = 0; i < places.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the order of the places, starting at 0. The single action applies
            // to every pointer, so ACTION_UP lifts them all.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = places[i][0];
            coords[i].y = places[i][1];
        }
        return MotionEvent.obtain(0, 0, action, places.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Touches the places (or moves the touches there) and commits: the bits sent. */
    private static int touch(VirtualGamepad pad, int action, float[]... places) {
        pad.handleTouch(event(action, places));
        pad.commitInputState(pad.getPlayerIndex());
        return bits(pad.getPlayerIndex());
    }

    /** Touches and lifts: the bits sent while touched. */
    private static int tap(VirtualGamepad pad, float[]... places) {
        // The press goes in as a move rather than a down; the pad still takes each listed pointer
        // as held.
        int sent = touch(pad, MotionEvent.ACTION_MOVE, places);
        touch(pad, MotionEvent.ACTION_UP, places);
        return sent;
    }

    private static String sent(String prefix) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NativeBridge");
        // Searches newest first, so the value comes from the last matching message. It returns
        // null if none matches, and bits then throws NumberFormatException.
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) return logs.get(i).msg.substring(prefix.length());
        }
        return null;
    }

    private static int bits(int player) {
        return Integer.parseInt(sent("buttons " + player + " "));
    }

    private static String axes(int player) {
        return sent("axes " + player + " ");
    }

    private static List<Integer> commits(VirtualGamepad pad, int count) {
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Always commits for player 0 with no touch in between, so each call shows one step of
            // the turbo cycle.
            pad.commitInputState(0);
            sent.add(bits(0));
        }
        return sent;
    }

    @Test
    public void layoutForEachCoreAndItsPrefs() {
        VirtualGamepad psx = pad("game.iso");
        // On PSX, SELECT is 8, ZL is 16384 and triangle is 262144; A+B sends 1 | 2 = 3. X sends
        // nothing because PSX has no X/Y pair, and L3 sends nothing until its pref is set.
        assertEquals(8, tap(psx, SELECT));
        assertEquals(16384, tap(psx, ZL));
        assertEquals(262144, tap(psx, TRIANGLE));
        assertEquals(3, tap(psx, AB));
        assertEquals(0, tap(psx, X));
        assertEquals(0, tap(psx, L3));
        // With the stick prefs unset, no stick takes the touch, so all four axes stay at 127.
        tap(psx, shift(LEFT_STICK, 24, 0));
        assertEquals("127 127 127 127", axes(0));

        psx = pad("game.cue", "key_checkbox_input_l3r3_psx", true, "checkbox_input_ab_detect_key", false,
                "key_checkbox_input_analog_stick_l_psx", true, "key_checkbox_input_analog_stick_r_psx", true);
        // With the l3r3 pref on, L3 sends 1048576. With the A+B pref off, A+B's place sends
        // nothing.
        assertEquals(1048576, tap(psx, L3));
        assertEquals(0, tap(psx, AB));
        touch(psx, MotionEvent.ACTION_MOVE, shift(LEFT_STICK, 24, 0), shift(RIGHT_STICK, 0, -48));
        // 24 px right gives 127 + (int)(127 * 24 / 48) = 190 for a 48 px stick radius. 48 px up, a
        // full radius, gives 127 - 127 = 0. The axes read left x, left y, right x, right y.
        assertEquals("190 127 127 0", axes(0));

        VirtualGamepad n64 = pad("game.z64");
        // N64 sends 256 from R's place and 262144 from CL's, and has no SELECT. Its left stick
        // works without a pref: 24 px down gives y 190.
        assertEquals(256, tap(n64, R));
        assertEquals(262144, tap(n64, CL));
        assertEquals(0, tap(n64, SELECT));
        touch(n64, MotionEvent.ACTION_MOVE, shift(LEFT_STICK, 0, 24));
        assertEquals("127 190 127 127", axes(0));

        // MD's mode button is 65536. X needs the 6-button pref, which gives X 4096 and the button
        // at SIX's place 131072.
        assertEquals(65536, tap(pad("game.gen"), MODE));
        assertEquals(0, tap(pad("game.gen"), X));
        VirtualGamepad md6 = pad("game.md", "key_checkbox_core_6button_pad_md", true);
        assertEquals(4096, tap(md6, X));
        assertEquals(131072, tap(md6, SIX));

        // On WSC the upper d-pad, id 17, uses the bits from 256 upward, so its up is 256 rather
        // than 16.
        assertEquals(256, tap(pad("game.wsc"), shift(DPAD2, 0, -30)));

        assertEquals(8, tap(pad("game.nes"), SELECT));
        assertEquals(0, tap(pad("game.nes"), MIC));
        // The NES mic sends the sign bit, Integer.MIN_VALUE, only with its pref on.
        assertEquals(Integer.MIN_VALUE, tap(pad("game.nes", "key_checkbox_core_enable_mic_nes", true), MIC));
    }

    @Test
    public void touchSendsBitsForCurrentPlayerAndVibrates() {
        VirtualGamepad pad = pad("game.iso", "list_input_vibrate_key", "20");
        // With the pad on player 1, a touch on A sends bit 1 to player 1 and vibrates for the 20
        // ms in the string pref. Player 0 still reads 0.
        pad.setPlayerIndex(1);
        assertEquals(1, pad.getPlayerIndex());

        assertEquals(1, touch(pad, MotionEvent.ACTION_DOWN, A));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
        pad.commitInputState(0);
        assertEquals(0, bits(0));
        assertEquals(0, touch(pad, MotionEvent.ACTION_UP, A));

        // The d-pad: one direction, a diagonal, and nothing off the pad.
        assertEquals(16, tap(pad, shift(DPAD, 0, -30)));
        // A point 30 px right and 30 px down lies outside both 22.5° bands around the axes, so
        // down 32 and right 128 are both set. A point 60 px right is outside the pad's circle.
        assertEquals(128 | 32, tap(pad, shift(DPAD, 30, 30)));
        assertEquals(0, tap(pad, shift(DPAD, 60, 0)));
    }

    @Test
    public void hardwareRawOverrideAndAnalogInput() {
        VirtualGamepad pad = pad("game.iso");
        pad.pressButton(0, 4);
        pad.orRawInput(0, 8);
        pad.orRawInput(0, 16);
        pad.setOverride(0, 32);
        pad.commitInputState(0);
        // Held 4, raw 8 and 16, and override 32 all reach the bits: 4 | 8 | 16 | 32 = 60.
        assertEquals(60, bits(0));

        pad.releaseButton(0, 4);
        pad.clearRawInput(0);
        pad.setOverride(0, 0);
        pad.commitInputState(0);
        assertEquals(0, bits(0));

        assertTrue(pad.setAnalogAxis(0, 32, 1f, -1f));
        pad.setAnalogAxis(0, 7, .5f, .5f);
        pad.commitInputState(0);
        // Axis 32 at 1 and -1 maps to 254 and 0, the ends of the 0..254 range. The call with axis
        // 7 leaves these four values unchanged.
        assertEquals("254 0 127 127", axes(0));

        // Inside the dead zone a component reads as centred.
        assertFalse(pad.setAnalogAxis(1, 33, .01f, .5f));
        pad.commitInputState(1);
        // Player 1's axis 33 sets the right stick: .5 gives 127 + (int) 63.5 = 190, and .01 reads
        // 127.
        assertEquals("127 127 127 190", axes(1));
    }

    @Test
    public void turboOnABXYWithRepeatRatesFromPrefs() {
        VirtualGamepad md = pad("game.gen", "key_checkbox_core_6button_pad_md", true,
                "key_input_a_repeat", 99, "key_input_x_repeat", 15);
        md.setAutoRepeat(0, true);
        md.setAutoRepeat(12, true);
        assertTrue(md.isAutoRepeatOn(0) && md.isAutoRepeatOn(12) && !md.isAutoRepeatOn(13));

        // A at rate 30 (99 held to it) flips on every call; X at 15 every second; Y has no turbo.
        md.pressButton(0, 1 | 4096 | 8192);
        // 12288 is X 4096 + Y 8192, 8193 is A + Y, 8192 is Y alone, and 12289 is all three.
        assertEquals(List.of(12288, 8193, 8192, 12289), commits(md, 4));
        md.releaseButton(0, 1 | 4096 | 8192);
        assertEquals(List.of(0), commits(md, 1));

        // B at the default rate 2: on for 14 calls, then off.
        md.setAutoRepeat(1, true);
        md.pressButton(0, 2);
        List<Integer> sent = commits(md, 15);
        // At rate 2 a cycle has 30 / 2 = 15 steps: 14 calls send B's bit 2 and the fifteenth sends
        // 0.
        assertEquals(14, sent.stream().filter(b -> b == 2).count());
        assertEquals(0, (int) sent.get(14));

        VirtualGamepad psx = pad("game.iso");
        psx.setAutoRepeat(12, true);
        // PSX has no X/Y pair, so X (12) takes no turbo; neither does id 5.
        assertFalse(psx.isAutoRepeatOn(12));
        assertFalse(psx.isAutoRepeatOn(5));
    }

    @Test
    public void psxControllerType() {
        VirtualGamepad pad = pad("game.iso");
        assertFalse(pad.isAnalogMode());

        pad.setControllerMode(true);
        // Switching to analog sends the type for both PSX pads, stores it in the core's pref and
        // shows a toast.
        assertEquals("analog", sent("gameset_psx_pad1_type="));
        assertEquals("analog", sent("gameset_psx_pad2_type="));
        assertEquals("analog", prefs.getString("key_list_core_controller_type_psx", null));
        assertEquals("Controller type: Analog", ShadowToast.getTextOfLatestToast());
        assertTrue(pad.isAnalogMode());

        // No change: the pref is left as it is, the pads and the toast still get the type.
        prefs.edit().putString("key_list_core_controller_type_psx", "standard").commit();
        pad.setControllerMode(true);
        assertEquals("standard", prefs.getString("key_list_core_controller_type_psx", null));

        ShadowLog.clear();
        // reloadPrefs reads the pref back, so the "standard" written by hand wins over the mode
        // set before it.
        pad.reloadPrefs();
        assertEquals("standard", sent("gameset_psx_pad2_type="));
        assertEquals("Controller type: Standard", ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isAnalogMode());

        // Sticks switched on after the pad was built stay off.
        prefs.edit().putBoolean("key_checkbox_input_analog_stick_l_psx", true)
                .putBoolean("key_checkbox_input_analog_stick_r_psx", true).commit();
        pad.reloadPrefs();
        touch(pad, MotionEvent.ACTION_DOWN, shift(LEFT_STICK, 24, 0), shift(RIGHT_STICK, 24, 0));
        assertEquals("127 127 127 127", axes(0));
    }

    @Test
    public void controlsUpkeep() {
        VirtualGamepad pad = pad("game.z64", "key_input_a_repeat", 15);
        pad.setAutoRepeat(0, true);
        pad.pressButton(0, 1);
        // A at rate 15 has a two-step cycle. tickButtons moves it one step outside a commit, which
        // sets the phase the next two commits show.
        assertEquals(List.of(1), commits(pad, 1));
        pad.tickButtons();
        assertEquals(List.of(1, 0), commits(pad, 2));
        pad.resetButtons();
        // resetButtons puts the counters back to -1, and updateStates(0, 0) sets player 0's
        // counter to 0. Either way the next commit sends A.
        assertEquals(List.of(1), commits(pad, 1));
        pad.updateStates(0, 0);
        assertEquals(List.of(1), commits(pad, 1));

        // A stick let go of, or flushed, no longer follows its touch outside its area.
        touch(pad, MotionEvent.ACTION_DOWN, LEFT_STICK);
        pad.releaseButtons();
        touch(pad, MotionEvent.ACTION_MOVE, shift(LEFT_STICK, 200, 0));
        assertEquals("127 127 127 127", axes(0));
        touch(pad, MotionEvent.ACTION_MOVE, LEFT_STICK);
        pad.flushButtons();
        touch(pad, MotionEvent.ACTION_MOVE, shift(LEFT_STICK, 200, 0));
        assertEquals("127 127 127 127", axes(0));
    }

    @Test
    public void abButtonSkippedOnceAOrBSeen() {
        VirtualGamepad pad = pad("game.iso");
        assertEquals(3, tap(pad, AB));
        // When A or B is touched in the same event, A+B adds nothing: with A it sends 1, and with
        // B and d-pad up it sends 2 | 16 = 18.
        assertEquals(1, tap(pad, A, AB));
        assertEquals(2 | 16, tap(pad, AB, B, shift(DPAD, 0, -30)));
    }

    @Test
    public void macroActiveOnlyOnItsRisingEdge() {
        VirtualGamepad pad = pad("game.iso", "key_checkbox_input_enable_macro_psx", true);
        assertFalse(pad.isComboActive());
        // The macro place sends no bits. isComboActive is true only after the event that first
        // touches it.
        assertEquals(0, touch(pad, MotionEvent.ACTION_DOWN, MACRO));
        assertTrue(pad.isComboActive());
        touch(pad, MotionEvent.ACTION_MOVE, MACRO);
        assertFalse(pad.isComboActive());
        touch(pad, MotionEvent.ACTION_UP, MACRO);
        assertFalse(pad.isComboActive());
        touch(pad, MotionEvent.ACTION_DOWN, MACRO);
        assertTrue(pad.isComboActive());
    }

    @Test
    public void stickKeepsItsTouchOutsideItsAreaUntilLifted() {
        VirtualGamepad pad = pad("game.iso", "key_checkbox_input_analog_stick_l_psx", true,
                "key_checkbox_input_analog_stick_r_psx", true);
        // 24 px left gives 127 + (int)(-63.5) = 127 - 63 = 64, because the cast cuts toward zero.
        touch(pad, MotionEvent.ACTION_DOWN, shift(LEFT_STICK, -24, 0));
        assertEquals("64 127 127 127", axes(0));

        // Dragged onto the right stick, the touch stays the left stick's, held at its radius.
        touch(pad, MotionEvent.ACTION_MOVE, RIGHT_STICK);
        // The right stick's centre is 192 px right of the left one, so the offset is held to the
        // radius: 127 + 127 = 254.
        assertEquals("254 127 127 127", axes(0));

        touch(pad, MotionEvent.ACTION_UP, RIGHT_STICK);
        assertEquals("127 127 127 127", axes(0));
        touch(pad, MotionEvent.ACTION_DOWN, shift(LEFT_STICK, 100, 0));
        // Lifting frees and centres the stick. A new touch 100 px away lies outside the stick's
        // circle, so nothing takes it.
        assertEquals("127 127 127 127", axes(0));
    }

    @SuppressWarnings("unchecked")
    private static List<PadButton> buttons(VirtualGamepad pad) throws Exception {
        // Reads the pad's private "buttons" list by reflection so the test can check each button's
        // enabled flag.
        Field field = VirtualGamepad.class.getDeclaredField("buttons");
        field.setAccessible(true);
        return (List<PadButton>) field.get(pad);
    }

    @Test
    public void autoHideHidesOnHardwareInputAndShowsOnTouch() throws Exception {
        VirtualGamepad pad = pad("game.iso");
        pad.pressButton(0, 1);
        // Hardware input, whether pressButton or setAnalogAxis, hides every button; a touch shows
        // them all again.
        assertTrue(buttons(pad).stream().noneMatch(b -> b.enabled));
        touch(pad, MotionEvent.ACTION_DOWN, A);
        assertTrue(buttons(pad).stream().allMatch(b -> b.enabled));
        pad.setAnalogAxis(0, 32, .5f, .5f);
        assertTrue(buttons(pad).stream().noneMatch(b -> b.enabled));

        VirtualGamepad shown = pad("game.iso", "checkbox_auto_hide_virtual_input_key", false);
        shown.setOverride(0, 1);
        assertTrue(buttons(shown).stream().allMatch(b -> b.enabled));
    }
}
