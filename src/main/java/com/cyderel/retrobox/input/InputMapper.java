package com.cyderel.retrobox.input;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the touch pointers: one MappedKey per pointer id, kept up to date by processEvent.
 */
public class InputMapper {

    private static final int MAX_POINTERS = 10;

    public MappedKey[] keys = new MappedKey[MAX_POINTERS];

    public InputMapper(Context context) {

        for (int i = 0; i < keys.length; i++) {
            keys[i] = new MappedKey();
            keys[i].id = i;
        }
    }

    /**
     * A pointer is enabled while it is down; the one going up, and every pointer of a cancelled
     * gesture, is not.
     */
    public void processEvent(MotionEvent event) {

        int action = event.getActionMasked();

        for (MappedKey key : keys) {
            key.enabled = false;
        }

        if (action == MotionEvent.ACTION_CANCEL) return;

        for (int i = 0; i < event.getPointerCount(); i++) {

            int id = event.getPointerId(i);

            if (id >= keys.length) continue;

            boolean up = action == MotionEvent.ACTION_UP
                    || (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex());

            keys[id].enabled = !up;
            keys[id].sourceType = (int) event.getX(i);
            keys[id].sourceCode = (int) event.getY(i);
        }
    }

    public static class MappedKey {

        public int id;

        /** Whether the pointer is down now. */
        public boolean enabled;

        /** Held by an analog stick; the sticks set and clear it. */
        public boolean active;

        /** The pointer's x on the screen, in pixels. */
        public int sourceType;

        /** The pointer's y on the screen, in pixels. */
        public int sourceCode;
    }
}
