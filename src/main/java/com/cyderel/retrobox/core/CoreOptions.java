package com.cyderel.retrobox.core;

import android.app.Activity;
import android.content.Context;

import com.lansaLia.heroesOfMarvelBatles.R;

import java.util.Locale;

/**
 * The active core, taken from the extension of the game file that the activity was opened with
 * (its ROM_FILE extra), and what its pad has.
 */
public class CoreOptions {

    private final String core;

    public CoreOptions(Context context) {

        String game = context instanceof Activity
                ? ((Activity) context).getIntent().getStringExtra("ROM_FILE") : null;
        String extension = game == null ? "" : game.substring(game.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);

        switch (extension) {
            case "n64":
            case "z64":
            case "v64":
                core = "N64";
                break;
            case "md":
            case "gen":
            case "smd":
                core = "MD";
                break;
            case "ws":
            case "wsc":
                core = "WSC";
                break;
            case "nes":
                core = "NES";
                break;
            default:
                core = "PSX";
                break;
        }
    }

    public boolean isCore(String name) {
        return core.equals(name);
    }

    /** The SELECT button. */
    public boolean hasExtraButtons() {
        return isCore("PSX") || isCore("NES");
    }

    /** X and Y, which MD's 6-button pad has. */
    public boolean hasXYButtons() {
        return isCore("MD");
    }

    /** The ZL and ZR shoulder pair. */
    public boolean hasZButtons() {
        return isCore("PSX");
    }

    public boolean hasModeButton() {
        return isCore("MD");
    }

    /** The active core's own preference key, such as key_checkbox_input_l3r3_psx. */
    public String prefKey(String key) {
        return key + "_" + core.toLowerCase(Locale.ROOT);
    }

    /** The image of a button, normal or pressed; 0 for a button that has none here. */
    public int keyCode(int id, boolean pressed) {
        switch (id) {
            case 0:
                return pressed ? R.attr.keyAPressed : R.attr.keyA;
            case 1:
                return pressed ? R.attr.keyBPressed : R.attr.keyB;
            case 12:
                return pressed ? R.attr.keyXPressed : R.attr.keyX;
            case 13:
                return pressed ? R.attr.keyYPressed : R.attr.keyY;
            case 14:
                return pressed ? R.attr.keyZLPressed : R.attr.keyZL;
            case 15:
                return pressed ? R.attr.keyZRPressed : R.attr.keyZR;
            case 28:
                return pressed ? R.attr.keyABPressed : R.attr.keyAB;
            default:
                return 0;
        }
    }
}
