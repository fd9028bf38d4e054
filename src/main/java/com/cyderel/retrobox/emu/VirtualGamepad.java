/*
 * Builds an on-screen touch gamepad whose controls depend on the active core and on shared
 * preferences, turning touches into per-player button bitmasks and analog axis values that are
 * passed to NativeBridge. handleTouch feeds a MotionEvent to InputMapper and then
 * updateButtonStates, which rebuilds pressedMask and analogAxes for playerIndex from the
 * PadButton, AxisButton and AnalogStick hit tests. Other callers add input through pressButton,
 * setOverride, orRawInput and setAnalogAxis. commitInputState(player) merges all of it, applies
 * turbo to A, B, X and Y, and sends the result. The per-player arrays have two slots, so player
 * indexes must be 0 or 1.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.cyderel.retrobox.NativeBridge;
import com.cyderel.retrobox.core.CoreOptions;
import com.cyderel.retrobox.input.InputMapper;
import com.lansaLia.heroesOfMarvelBatles.R;
import com.lansaLia.heroesOfMarvelBatles.utils.SmartUtils;

import java.util.ArrayList;

public class VirtualGamepad {

    /**
     * Log tag for the controller-mode message and the argument errors in setAutoRepeat and
     * isAutoRepeatOn.
     */
    private final String tag = VirtualGamepad.class.getSimpleName();

    private Context context;

    /**
     * Holds the tracked touch points (keys) that every hit test in updateButtonStates walks;
     * processEvent must run before those tests.
     */
    private InputMapper touchMapper;
    private SharedPreferences prefs;
    private CoreOptions coreOptions;

    /**
     * Stays null if the service is unavailable; vibrateIfNeeded checks for that before use.
     */
    private Vibrator vibrator;

    // autohide button
    private boolean autoHideVirtualInput;

    // psx controller type
    private String controllerType;

    // 巨集鍵 (mask 0) 的上一次狀態與剛按下的偵測
    private boolean wasAnyPressed;
    /**
     * True for exactly one updateButtonStates pass, the one where the mask-0 macro button goes
     * from untouched to touched.
     */
    private boolean comboActive;

    /**
     * Button bits rebuilt from touches for playerIndex on each touch pass, and also set or cleared
     * per bit by pressButton and releaseButton.
     */
    private int[] pressedMask = new int[2];
    /**
     * Bits that accumulate through orRawInput until clearRawInput zeroes them.
     */
    private int[] rawInputBits = new int[2];
    /**
     * Replaced as a whole on each setOverride call rather than OR-ed.
     */
    private int[] overrideMask = new int[2];
    private int[][] analogAxes = new int[2][4]; // 每位玩家的類比軸 (L_X, L_Y, R_X, R_Y)
    /**
     * Last committed bits per player; commitInputState reads it back so turbo buttons can keep or
     * flip their previous level.
     */
    private int[] outputMask = new int[2];
    /**
     * List order matters: A and B come first, so updateButtonStates already knows whether either
     * is touched when it reaches the A+B combo button.
     */
    private ArrayList<PadButton> buttons;
    private ArrayList<AxisButton> axisButtons;

    /**
     * Selects which player slot touch input writes to; the others reach a player only through the
     * explicit player arguments.
     */
    private int playerIndex;

    /**
     * A and B are always built and always take part in turbo, so they are never null.
     */
    private PadButton buttonA;
    private PadButton buttonB;
    /**
     * X and Y stay null unless one of the constructor branches builds them; every use checks for
     * null first.
     */
    private PadButton buttonX;
    private PadButton buttonY;

    /**
     * When false the matching stick may be null, so each loop over the controls tests this flag
     * before touching the stick.
     */
    private boolean leftStickEnabled;
    private AnalogStick leftStick;

    private boolean rightStickEnabled;
    private AnalogStick rightStick;

    /**
     * Parsed from a preference string and used both as the vibration length in milliseconds and,
     * times 5, as the minimum gap between vibrations.
     */
    private int vibrateStrength;
    private long lastVibrateTime;

    /**
     * @param context 傳入的 Context
     * @param viewScale 搖桿跟按鈕的大小
     */
    public VirtualGamepad(Context context, float viewScale) {

        // Each PadButton takes an id, a bit mask and two further values; the masks are OR-ed into
        // pressedMask, so A is bit 1, B bit 2, START 4, and the A+B combo uses 3, which covers
        // both.
        this.context = context;
        SmartUtils.init(this.context);

        touchMapper = new InputMapper(this.context);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        coreOptions = new CoreOptions(context);

        autoHideVirtualInput = false;
        controllerType = "standard";

        wasAnyPressed = false;
        comboActive = false;

        // Sets both player slots to no buttons and both sticks to the centre value.
        for (int i = 0; i < 2; i++) {
            pressedMask[i] = 0;
            rawInputBits[i] = 0;
            overrideMask[i] = 0;
            // 預設搖桿置中值為 127
            analogAxes[i][0] = 127;
            analogAxes[i][1] = 127;
            analogAxes[i][2] = 127;
            analogAxes[i][3] = 127;
            outputMask[i] = 0;
        }

        buttons = new ArrayList<>();
        axisButtons = new ArrayList<>();

        playerIndex = 0;

        buttonA = new PadButton(this.context, viewScale,
                0, 1,
                coreOptions.keyCode(0, false),
                coreOptions.keyCode(0, true));

        buttonB = new PadButton(this.context, viewScale,
                1, 2,
                coreOptions.keyCode(1, false),
                coreOptions.keyCode(1, true));

        PadButton buttonSTART = new PadButton(this.context, viewScale,
                2, 4,
                R.attr.textAppearanceListItem,
                R.attr.textAppearanceListItemSecondary);

        buttons.add(buttonA);
        buttons.add(buttonB);
        buttons.add(buttonSTART);

        // Axis button with id 16 is added for every core; a second one with id 17 is added only
        // for WSC.
        axisButtons.add(new AxisButton(this.context, viewScale,
                16,
                new int[]{R.attr.searchHintIcon, R.attr.showDividers,
                        R.attr.selectableItemBackgroundBorderless, R.attr.searchViewStyle,
                        R.attr.selectableItemBackground, R.attr.showText, R.attr.seekBarStyle,
                        R.attr.searchIcon, R.attr.showAsAction}));

        // The A+B combo button is on by default; loadAlpha gives it alpha 0, so it can be pressed
        // without being drawn.
        if (prefs.getBoolean("checkbox_input_ab_detect_key", true)) {
            PadButton buttonAB = new PadButton(this.context, viewScale,
                    28, 3,
                    coreOptions.keyCode(28, false),
                    coreOptions.keyCode(28, true));
            buttons.add(buttonAB);
        }

        if (coreOptions.isCore("WSC")) {
            axisButtons.add(new AxisButton(this.context, viewScale,
                    17,
                    new int[]{R.attr.searchHintIcon, R.attr.showDividers,
                            R.attr.selectableItemBackgroundBorderless, R.attr.searchViewStyle,
                            R.attr.selectableItemBackground, R.attr.showText, R.attr.seekBarStyle,
                            R.attr.searchIcon, R.attr.showAsAction}));
        }

        if (coreOptions.hasExtraButtons()) {
            PadButton buttonSELECT = new PadButton(this.context, viewScale,
                    3, 8, R.attr.textAllCaps,
                    R.attr.textAppearanceLargePopupMenu);
            buttons.add(buttonSELECT);
        }

        // X and Y are built here for any core with X/Y buttons except MD; MD gets them only
        // through the six-button branch below.
        if (!coreOptions.isCore("MD") && coreOptions.hasXYButtons()) {
            buttonX = new PadButton(this.context, viewScale,
                    12, 4096,
                    coreOptions.keyCode(12, false),
                    coreOptions.keyCode(12, true));

            buttonY = new PadButton(this.context, viewScale,
                    13, 8192,
                    coreOptions.keyCode(13, false),
                    coreOptions.keyCode(13, true));

            buttons.add(buttonX);
            buttons.add(buttonY);
        }

        if (coreOptions.hasZButtons()) {
            PadButton buttonZL = new PadButton(this.context, viewScale,
                    14, 16384,
                    coreOptions.keyCode(14, false),
                    coreOptions.keyCode(14, true));

            PadButton buttonZR = new PadButton(this.context, viewScale,
                    15, 32768,
                    coreOptions.keyCode(15, false),
                    coreOptions.keyCode(15, true));

            buttons.add(buttonZL);
            buttons.add(buttonZR);
        }

        if (coreOptions.hasModeButton()) {
            PadButton buttonMODE = new PadButton(this.context, viewScale,
                    24, 65536, R.attr.popupWindowStyle,
                    R.attr.ratingBarStyleSmall);
            buttons.add(buttonMODE);

            // Reassigns buttonX and buttonY, so turbo, repeat rates and commitInputState use these
            // instances.
            if (prefs.getBoolean("key_checkbox_core_6button_pad_md", false)) {
                PadButton button6B = new PadButton(this.context, viewScale,
                        25, 131072, R.attr.thumbTint, R.attr.thumbTintMode);
                buttonX = new PadButton(this.context, viewScale,
                        12, 4096,
                        coreOptions.keyCode(12, false),
                        coreOptions.keyCode(12, true));

                buttonY = new PadButton(this.context, viewScale,
                        13, 8192,
                        coreOptions.keyCode(13, false),
                        coreOptions.keyCode(13, true));

                buttons.add(buttonX);
                buttons.add(buttonY);
                buttons.add(button6B);
            }
        }

        if (coreOptions.isCore("PSX")) {
            PadButton buttonTriangle = new PadButton(this.context, viewScale,
                    26, 262144, R.attr.singleChoiceItemLayout, R.attr.spinBars);
            PadButton buttonSquare = new PadButton(this.context, viewScale,
                    27, 524288, R.attr.subtitleTextColor, R.attr.subtitleTextStyle);

            buttons.add(buttonTriangle);
            buttons.add(buttonSquare);

            if (prefs.getBoolean("key_checkbox_input_l3r3_psx", false)) {
                PadButton buttonL3 = new PadButton(this.context, viewScale,
                        29, 1048576, R.attr.spinnerDropDownItemStyle, R.attr.spinnerStyle);
                PadButton buttonR3 = new PadButton(this.context, viewScale,
                        30, 2097152, R.attr.suggestionRowLayout, R.attr.switchMinWidth);
                buttons.add(buttonL3);
                buttons.add(buttonR3);
            }
        }

        // Stick ids 32 and 33 match the axisIndex values that setAnalogAxis accepts, so touch and
        // external analog input write the same slots of analogAxes.
        if (coreOptions.isCore("PSX") || coreOptions.isCore("N64")) {

            if (coreOptions.isCore("PSX")) {
                leftStickEnabled = prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
            } else {
                leftStickEnabled = true; // 固定啟用左搖桿
            }

            if (leftStickEnabled) {
                leftStick = new AnalogStick(this.context, viewScale,
                        32,
                        new int[]{R.attr.textAppearancePopupMenuHeader, R.attr.textAppearanceListItemSmall});
            }

            if (coreOptions.isCore("PSX")) {
                rightStickEnabled = prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);
            } else {
                rightStickEnabled = false;
            }

            if (rightStickEnabled) {
                rightStick = new AnalogStick(this.context, viewScale,
                        33,
                        new int[]{R.attr.textAppearancePopupMenuHeader, R.attr.textAppearanceListItemSmall});
            }
        }

        if (coreOptions.isCore("N64")) {
            PadButton buttonR = new PadButton(this.context, viewScale,
                    34, 256, R.attr.preserveIconSpacing, R.attr.progressBarPadding);

            PadButton buttonZ = new PadButton(this.context, viewScale,
                    35, 512, R.attr.progressBarStyle, R.attr.queryBackground);

            PadButton buttonCU = new PadButton(this.context, viewScale,
                    36, 1024, R.attr.queryHint, R.attr.radioButtonStyle);

            PadButton buttonCD = new PadButton(this.context, viewScale,
                    37, 2048, R.attr.ratingBarStyle, R.attr.ratingBarStyleIndicator);

            PadButton buttonCL = new PadButton(this.context, viewScale,
                    38, 262144, R.attr.tickMark, R.attr.tickMarkTint);

            buttons.add(buttonR);
            buttons.add(buttonZ);
            buttons.add(buttonCU);
            buttons.add(buttonCD);
            buttons.add(buttonCL);
        }

        if (coreOptions.isCore("NES")
                && prefs.getBoolean("key_checkbox_core_enable_mic_nes", false)) {
            PadButton buttonMIC = new PadButton(this.context, viewScale,
                    31, Integer.MIN_VALUE, R.attr.submitBackground, R.attr.subtitle);
            buttons.add(buttonMIC);
        }

        if (prefs.getBoolean(coreOptions.prefKey("key_checkbox_input_enable_macro"), false)) {
            // Mask 0 adds no bits; updateButtonStates turns this button into the comboActive edge
            // flag.
            PadButton buttonMACRO1 = new PadButton(this.context, viewScale,
                    39, 0, R.attr.statusBarBackground, R.attr.subMenuArrow);
            buttons.add(buttonMACRO1);
        }

        // These loaders run after every control is built, since loadAlpha walks the full lists and
        // checks the stick flags.
        loadAutoHide();
        loadAlpha();
        loadVibrator();

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).loadPrefs();
            buttons.get(i).enabled = true;
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).loadPrefs();
            axisButtons.get(i).enabled = true;
        }

        if (leftStickEnabled) {
            leftStick.loadPrefs();
            leftStick.enabled = true;
            if (coreOptions.isCore("PSX")) leftStick.setButtonId(40);
        }

        if (rightStickEnabled) {
            rightStick.loadPrefs();
            rightStick.enabled = true;
            if (coreOptions.isCore("PSX")) rightStick.setButtonId(40);
        }

        // Runs last because buttonX and buttonY may have been replaced above, and the rates have
        // to land on the final instances.
        loadRepeatRates();
    }

    /**
     * Re-reads the stick flags and controller type; it does not build controls, so a stick missing
     * since construction stays off.
     */
    public void reloadPrefs() {

        if (coreOptions.isCore("N64")) {
            leftStickEnabled = true; // 固定啟用左搖桿
        } else {
            // A stick can be switched on here only if the constructor built it.
            leftStickEnabled = leftStick != null && prefs.getBoolean("key_checkbox_input_analog_stick_l_psx", false);
        }

        rightStickEnabled = rightStick != null && prefs.getBoolean("key_checkbox_input_analog_stick_r_psx", false);

        // A stored value other than "analog" is normalised to "standard" by setControllerMode,
        // which then writes the normalised value back.
        controllerType = prefs.getString(
                "key_list_core_controller_type_psx", "standard");

        setControllerMode(controllerType.equals("analog"));
    }

    /**
     * Sends the same type for both PSX pads, writes it to preferences only when it changed, and
     * shows a toast on every call, including the reloadPrefs path.
     */
    public void setControllerMode(boolean isAnalog) {

        String oldControllerType = controllerType;

        if (isAnalog) {
            controllerType = "analog";
        } else{
            controllerType = "standard";
        }

        NativeBridge.a("gameset_psx_pad1_type", controllerType);
        NativeBridge.a("gameset_psx_pad2_type", controllerType);

        Log.d(tag, "Psx Controller Mode = " + controllerType);

        if (!oldControllerType.equals(controllerType)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("key_list_core_controller_type_psx", controllerType);
            editor.apply();
        }

        String toastMsg = context.getString(R.string.option_controller_type) + ": ";

        if (isAnalog) {
            toastMsg += context.getString(R.string.option_controller_type_analog);
        } else {
            toastMsg += context.getString(R.string.option_controller_type_standerd);
        }

        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
    }

    public boolean isAnalogMode() {
        return controllerType.equals("analog");
    }

    /**
     * Always returns true. Touch input re-enables the controls when auto-hide is on, and the hit
     * tests need processEvent to have run first.
     */
    public boolean handleTouch(MotionEvent event) {

        SmartUtils.showAds(context);

        setButtonsEnabled(true);
        touchMapper.processEvent(event);
        updateButtonStates();
        return true;
    }

    // reset all button state
    public void resetButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).resetState();
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).resetState();
        }

        if (leftStickEnabled) {
            leftStick.resetState();
        }

        if (rightStickEnabled) {
            rightStick.resetState();
        }
    }

    public void releaseButtons() {

        // mark all buttons are released
        for (int i = 0; i < buttons.size(); i++ ) {
            buttons.get(i).release();
        }

        // mark all axisbuttons are released
        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).release();
        }

        // mark the left stick released
        if (leftStickEnabled) {
            leftStick.release();
        }

        // mark the right stick released
        if (rightStickEnabled) {
            rightStick.release();
        }
    }

    public void tickButtons() {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).tick();
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).tick();
        }

        if (leftStickEnabled) {
            leftStick.tick();
        }

        if (rightStickEnabled) {
            rightStick.tick();
        }
    }

    /**
     * Forwards player and index to every control, skipping sticks that are switched off.
     */
    public void updateStates(int player, int index) {
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).update(player, index);
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).update(player, index);
        }

        if (leftStickEnabled) {
            leftStick.update(player, index);
        }

        if (rightStickEnabled) {
            rightStick.update(player, index);
        }
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    /**
     * Bits stay set across commits until clearRawInput, so the caller clears them once its source
     * lets go.
     */
    public void orRawInput(int playerIndex, int buttonBits) {
        rawInputBits[playerIndex] |= buttonBits;
    }

    public void clearRawInput(int playerIndex) {
        rawInputBits[playerIndex] = 0;
    }

    /**
     * Any non-touch press hides the on-screen controls when auto-hide is on.
     */
    public void pressButton(int player, int buttonBit) {
        pressedMask[player] |= buttonBit;
        setButtonsEnabled(false);
    }

    public void setOverride(int player, int overrideBits) {
        overrideMask[player] = overrideBits;
        setButtonsEnabled(false);
    }

    public void releaseButton(int player, int buttonBit) {
        pressedMask[player] &= ~buttonBit;
    }

    /**
     * Values within ±0.02 snap to zero; the rest map to 127 + (int)(127·v), so 1 gives 254, −1
     * gives 0 and 0.5 gives 190. An axisIndex other than 32 or 33 changes nothing.
     */
    public boolean setAnalogAxis(int player, int axisIndex, float x, float y) {

        boolean xInDeadZone = -0.02 < x && x < 0.02;
        boolean yInDeadZone = -0.02 < y && y < 0.02;

        if (xInDeadZone) {
            x = 0;
        }

        if (yInDeadZone) {
            y = 0;
        }

        if (axisIndex == 32) {
            analogAxes[player][0] = 127 + (int) (127 * x);
            analogAxes[player][1] = 127 + (int) (127 * y);
        } else if (axisIndex == 33) {
            analogAxes[player][2] = 127 + (int) (127 * x);
            analogAxes[player][3] = 127 + (int) (127 * y);
        }

        // Returns true and hides the controls only when both axes are outside the dead zone; a
        // purely horizontal push of (0.8, 0) returns false.
        if (!xInDeadZone && !yInDeadZone) {
            setButtonsEnabled(false);
            return true;
        }

        return false;
    }

    /**
     * Call once per frame for each player: the turbo counters advance by one per call, so the
     * turbo rate is measured in commits.
     */
    public void commitInputState(int player) {

        // 1. 彙整原始輸入 (PressedMask | Override | RawInputBits)
        int totalInput = pressedMask[player] | overrideMask[player] | rawInputBits[player];

        // 2. 可連發的按鍵 (A、B，存在時加上 X、Y) 保留上一次的輸出位元，其餘按鍵直接取自輸入
        PadButton[] mapped;
        int conflictMask;

        if (buttonX != null && buttonY != null) {
            // A B X Y 配置
            conflictMask = buttonA.mask | buttonB.mask | buttonX.mask | buttonY.mask;
            mapped = new PadButton[]{buttonA, buttonB, buttonX, buttonY};
        } else {
            // 僅 A B 配置
            conflictMask = buttonA.mask | buttonB.mask;
            mapped = new PadButton[]{buttonA, buttonB};
        }

        // Turbo-capable bits are copied from the previous output rather than from the input, so
        // the loop below alone decides their level; all other bits follow totalInput directly.
        outputMask[player] = (totalInput & ~conflictMask) | (outputMask[player] & conflictMask);

        // 3. 處理連發邏輯 (Turbo Logic)
        for (PadButton button : mapped) {
            if (button.autoRepeat) {
                if ((button.mask & totalInput) > 0) {
                    // Rates are clamped to 2–30, so the limit is 30/2−1 = 14 at the slowest and 0
                    // from 16 up, and division by zero cannot happen.
                    int repeatLimit = 30 / button.repeatRate - 1;
                    // A counter of −1 means the button was not held at the last commit: its bit
                    // turns on at once and counting starts.
                    if(button.counters[player] == -1){
                        outputMask[player] |= button.mask;
                        button.counters[player] = 0;
                    }
                    // With rate 2 the counter reaches 14 on the 15th held commit and the bit
                    // flips, giving 15 commits on and 15 off. With limit 0 the bit flips on the
                    // first commit too, so it starts off and then alternates each commit.
                    if (button.counters[player] == repeatLimit) {
                        // 翻轉當前狀態 (Turbo 效果)
                        if ((outputMask[player] & button.mask) > 0) {
                            outputMask[player] &= ~button.mask;
                        } else {
                            outputMask[player] |= button.mask;
                        }
                        button.counters[player] = 0;
                    } else {
                        button.counters[player]++;
                    }
                } else {
                    // Releasing clears the bit and re-arms the counter, so the next press starts
                    // with the bit on.
                    outputMask[player] &= ~button.mask;
                    button.counters[player] = -1;
                }
            } else {
                // Without turbo the bit simply mirrors the input, and the counter stays at −1 so
                // turning turbo on later starts cleanly.
                outputMask[player] &= ~button.mask;
                outputMask[player] |= (button.mask & totalInput);
                button.counters[player] = -1;
            }
        }

        // 4. 送出最終狀態
        NativeBridge.a(player, outputMask[player]);
        NativeBridge.a(player, analogAxes[player][0], analogAxes[player][1], analogAxes[player][2], analogAxes[player][3]);
    }

    // 設定 A(0)、B(1)、X(12)、Y(13) 的連發
    public void setAutoRepeat(int buttonId, boolean isOn) {
        // X and Y requests are ignored when those buttons were not built; other ids only log an
        // error.
        switch (buttonId) {
            case 0:
                buttonA.autoRepeat = isOn;
                break;
            case 1:
                buttonB.autoRepeat = isOn;
                break;
            case 12:
                if (buttonX != null) buttonX.autoRepeat = isOn;
                break;
            case 13:
                if (buttonY != null) buttonY.autoRepeat = isOn;
                break;
            default:
                Log.e(tag, "argument error in setAutoRepeat()");
                break;
        }
    }

    // 取得 A(0)、B(1)、X(12)、Y(13) 的連發狀態
    public boolean isAutoRepeatOn(int buttonId) {
        boolean status = false;
        // Returns false for ids that are not recognised and for X or Y when they do not exist.
        switch (buttonId) {
            case 0:
                status = buttonA.autoRepeat;
                break;
            case 1:
                status = buttonB.autoRepeat;
                break;
            case 12:
                if (buttonX != null) status = buttonX.autoRepeat;
                break;
            case 13:
                if (buttonY != null) status = buttonY.autoRepeat;
                break;
            default:
                Log.e(tag, "argument error in isAutoRepeatOn()");
                break;
        }
        return status;
    }

    public boolean isComboActive() {
        return comboActive;
    }

    public void flushButtons() {

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).flush();
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).flush();
        }

        if (leftStickEnabled) {
            leftStick.flush();
        }

        if (rightStickEnabled) {
            rightStick.flush();
        }
    }

    private void loadVibrator() {
        // The default "0" turns vibration off. A non-numeric stored value would make
        // Integer.parseInt throw from the constructor.
        String str = prefs.getString("list_input_vibrate_key", "0");
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrateStrength = Integer.parseInt(str);
    }

    private void loadAutoHide() {
        autoHideVirtualInput = prefs.getBoolean("checkbox_auto_hide_virtual_input_key", true);
    }

    /**
     * Does nothing unless auto-hide is on, so with auto-hide off the enabled flags set in the
     * constructor stay true.
     */
    private void setButtonsEnabled(boolean state) {
        if (autoHideVirtualInput) {
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).enabled = state;
            }

            for (int i = 0; i < axisButtons.size(); i++) {
                axisButtons.get(i).enabled = state;
            }

            if (leftStickEnabled) {
                leftStick.enabled = state;
            }

            if (rightStickEnabled) {
                rightStick.enabled = state;
            }
        }
    }

    private void loadAlpha() {
        // Maps a 0–100 percentage to 0–255 with integer division; for example 50 gives 50·255/100
        // = 127.
        int alpha = prefs.getInt("pref_vpad_alpha_key", 100) * 255 / 100;
        for (int i = 0; i < buttons.size(); i++) {
            // A+B 組合鍵 (mask 3) 不顯示
            if (buttons.get(i).mask == 3) {
                buttons.get(i).alpha = 0;
            } else {
                buttons.get(i).alpha = alpha;
            }
        }

        for (int i = 0; i < axisButtons.size(); i++) {
            axisButtons.get(i).alpha = alpha;
        }

        if (leftStickEnabled) {
            leftStick.alpha = alpha;
        }

        if (rightStickEnabled) {
            rightStick.alpha = alpha;
        }
    }

    /**
     * Missing preferences default to 2, the slowest turbo rate, and stored values are clamped to
     * 2–30 so the limit in commitInputState stays non-negative.
     */
    private void loadRepeatRates() {
        int repeatMin = 2;
        int repeatMax = 30;

        // --- 讀取 A 鍵 ---
        int aRepeat = prefs.getInt("key_input_a_repeat", 2);
        // 限制範圍
        if (aRepeat < repeatMin) aRepeat = repeatMin;
        if (aRepeat > repeatMax) aRepeat = repeatMax;
        buttonA.repeatRate = aRepeat;

        // --- 讀取 B 鍵 ---
        int bRepeat = prefs.getInt("key_input_b_repeat", 2);
        // 限制範圍
        if (bRepeat < repeatMin) bRepeat = repeatMin;
        if (bRepeat > repeatMax) bRepeat = repeatMax;
        buttonB.repeatRate = bRepeat;

        if (buttonX != null) {
            // --- 讀取 X 鍵 ---
            int xRepeat = prefs.getInt("key_input_x_repeat", 2);
            // 限制範圍
            if (xRepeat < repeatMin) xRepeat = repeatMin;
            if (xRepeat > repeatMax) xRepeat = repeatMax;
            buttonX.repeatRate = xRepeat;
        }

        if (buttonY != null) {
            // --- 讀取 Y 鍵 ---
            int yRepeat = prefs.getInt("key_input_y_repeat", 2);
            // 限制範圍
            if (yRepeat < repeatMin) yRepeat = repeatMin;
            if (yRepeat > repeatMax) yRepeat = repeatMax;
            buttonY.repeatRate = yRepeat;
        }
    }

    private void updateButtonStates() {
        int oldMask = 0;
        boolean newState = false;
        boolean abPressed = false;
        boolean isVibrate = false;
        int i, j;

        PadButton button;
        AxisButton axisButton;

        // Rebuilt from zero on each touch pass, so only what is touched now counts for
        // playerIndex.
        pressedMask[playerIndex] = 0;

        for (i = 0; i < buttons.size(); i++) {

            button = buttons.get(i);

            // mask 3 為 A+B 組合鍵，mask 0 為巨集鍵
            boolean isComboButton = button.mask == 3;
            boolean isMacroButton = button.mask == 0;

            // A 或 B 已被按下時略過組合鍵
            if (isComboButton && abPressed) {
                continue;
            }

            newState = false;

            for (j = 0; j < touchMapper.keys.length; j++) {

                InputMapper.MappedKey jKey = touchMapper.keys[j];

                if (jKey.enabled && button.isPressed(jKey.sourceType, jKey.sourceCode)) {
                    newState = true;
                    break;
                }
            }

            if (isMacroButton) {
                // Edge detection: comboActive is true only when the macro button is touched now
                // and was not at the previous pass.
                comboActive = !wasAnyPressed && newState;
                wasAnyPressed = newState;
            } else if (newState) {

                pressedMask[playerIndex] |= button.mask;

                // Vibration fires only for a button that just went from released to touched, not
                // for one that is held.
                if (!button.pressed) {
                    isVibrate = true;
                }

                if (button.mask != 1 && button.mask != 2) {
                    // Flags A and B as pressed after they were already checked in this pass; their
                    // own check overwrites the flag on the next pass.
                    if (isComboButton) {
                        buttonA.pressed = true;
                        buttonB.pressed = true;
                    }
                } else {
                    abPressed = true;
                }

            } else {
                pressedMask[playerIndex] &= (~button.mask);
            }

            button.pressed = newState;
        }

        for (i = 0; i < axisButtons.size(); i++) {

            axisButton = axisButtons.get(i);
            // Vibrates only if the mask value differs after the isPressed checks from the value
            // read here.
            oldMask = axisButton.mask;
            newState = false;

            for (j = 0; j < touchMapper.keys.length; j++) {

                if (axisButton.isPressed(touchMapper.keys[j].sourceType,
                        touchMapper.keys[j].sourceCode) && touchMapper.keys[j].enabled) {
                    newState = true;
                    break;
                }
            }

            if (newState) {
                pressedMask[playerIndex] |= axisButton.mask;
                if (oldMask != axisButton.mask) {
                    isVibrate = true;
                }
            } else {
                pressedMask[playerIndex] &= (~axisButton.mask);
            }
        }

        if (leftStickEnabled) {

            boolean isLAnalogOn = false;

            for (j = 0; j < touchMapper.keys.length; j++) {

                // An enabled touch inside the stick claims it. An enabled touch that already owns
                // the stick keeps it pressed even after leaving its area, so dragging works.
                if (touchMapper.keys[j].enabled) {
                    if (leftStick.isPressed(touchMapper.keys[j].sourceType, touchMapper.keys[j].sourceCode)) {

                        touchMapper.keys[j].active = true;
                        leftStick.activeKeyId = touchMapper.keys[j].id;
                        leftStick.press();
                        isLAnalogOn = true;
                        break;

                    } else if (leftStick.activeKeyId == touchMapper.keys[j].id) {
                        touchMapper.keys[j].active = true;
                        leftStick.press();
                        isLAnalogOn = true;
                        break;
                    }

                } else {

                    // A touch that owned the stick but is no longer enabled gives up ownership,
                    // and the stick falls back to centre below.
                    if (leftStick.activeKeyId == touchMapper.keys[j].id) {
                        touchMapper.keys[j].active = false;
                        leftStick.activeKeyId = -1;
                        break;
                    }
                }

            }

            if (isLAnalogOn) {
                analogAxes[playerIndex][0] = leftStick.getX();
                analogAxes[playerIndex][1] = leftStick.getY();
            } else {
                analogAxes[playerIndex][0] = 127;
                analogAxes[playerIndex][1] = 127;
                leftStick.resetAxes();
            }
        }

        if (rightStickEnabled) {

            // Starts true and is cleared when the owning touch is gone or when the loop finds no
            // touch for the stick.
            boolean isRAnalogOn = true;

            for (j = 0; j < touchMapper.keys.length; j++) {

                // 已被其他搖桿佔用的觸控點略過
                if (touchMapper.keys[j].active) {
                    if (rightStick.activeKeyId != touchMapper.keys[j].id) {
                        continue;
                    }
                }

                if (touchMapper.keys[j].enabled) {
                    if (rightStick.isPressed(touchMapper.keys[j].sourceType, touchMapper.keys[j].sourceCode)) {

                        touchMapper.keys[j].active = true;
                        rightStick.activeKeyId = touchMapper.keys[j].id;
                        rightStick.press();
                        break;

                    } else if (rightStick.activeKeyId == touchMapper.keys[j].id) {
                        touchMapper.keys[j].active = true;
                        rightStick.press();
                        break;
                    }

                } else {

                    if (rightStick.activeKeyId == touchMapper.keys[j].id) {
                        touchMapper.keys[j].active = false;
                        rightStick.activeKeyId = -1;
                        isRAnalogOn = false;
                        break;
                    }
                }
            }

            // j equals the key count only when the loop ran to the end without a break, meaning no
            // touch hit or owned the right stick.
            if (j >= touchMapper.keys.length) {
                isRAnalogOn = false;
            }

            if (isRAnalogOn) {
                analogAxes[playerIndex][2] = rightStick.getX();
                analogAxes[playerIndex][3] = rightStick.getY();
            } else {
                analogAxes[playerIndex][2] = 127;
                analogAxes[playerIndex][3] = 127;
                rightStick.resetAxes();
            }
        }

        // At most one vibration per pass, however many buttons were newly pressed.
        if (isVibrate) {
            vibrateIfNeeded();
        }
    }

    private void vibrateIfNeeded() {
        // Throttled to one vibration per vibrateStrength·5 ms; with strength 20 it vibrates for 20
        // ms at most once every 100 ms, and strength 0 turns it off.
        if (vibrator != null && vibrateStrength != 0 &&
                System.currentTimeMillis() - lastVibrateTime >= vibrateStrength * 5) {
            vibrator.vibrate(vibrateStrength);
            lastVibrateTime = System.currentTimeMillis();
        }
    }

}
