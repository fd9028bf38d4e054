/*
 * Stand-in for the Unity Ads service, which is not rebuilt here. It serves no ads: it becomes
 * ready once initialised and logs each ad that it is asked to show.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public class UnityAds {

    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, Object listener) {
        initialized = true;
        Log.i("UnityAds", "initialized " + gameId);
    }

    public static boolean isReady() {
        return initialized;
    }

    public static void show(Activity activity) {
        Log.i("UnityAds", "ad shown");
    }
}
