/*
 * Checks for, requests and answers the external storage read and write permissions as one set.
 * requestPermissionStorage asks for both under request code 1. The activity must pass its own
 * onRequestPermissionsResult arguments to the method of that name here, which then calls back with
 * accept or deny.
 */
package com.lansaLia.heroesOfMarvelBatles.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    private static final int REQUEST_STORAGE = 1;

    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static boolean checkStoragePermission(Context context) {

        for (String permission : STORAGE) {
            // If any one permission is not granted, the whole set fails.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }

        return true;
    }

    public static void requestPermissionStorage(Activity activity) {

        activity.requestPermissions(STORAGE, REQUEST_STORAGE);
    }

    /**
     * Answers only the storage request: accepted when every permission asked was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionCallback callback) {

        if (requestCode != REQUEST_STORAGE) return;

        // An empty result array counts as denied.
        boolean granted = grantResults.length > 0;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }

        if (granted) callback.onPermissionAccepted();
        else callback.onPermissionDenied();
    }

    public interface PermissionCallback {

        void onPermissionAccepted();

        void onPermissionDenied();
    }
}
