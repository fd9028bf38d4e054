/*
 * Runs the app's own start under Robolectric and prints each step. It places an optional OBB file,
 * opens the launcher activity and grants any permissions it asks for. It then taps the splash,
 * waits for a progress dialog and the next activity, opens that activity and names its core. Given
 * a point, it taps there and prints what reaches the NativeBridge log.
 */
package com.lansaLia.heroesOfMarvelBatles;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyderel.retrobox.core.CoreOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host as a person would, printing what they would see.
 * mvn -B -q test -Dtest=AppStart [-Dobb=path/to/game.obb] [-Dtouch=x,y]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        String obb = System.getProperty("obb");
        if (obb != null) {
            // The file is copied under its own name into Android/obb/<package> on external
            // storage. Files.copy throws if a file of that name is already there.
            File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
            folder.mkdirs();
            File placed = new File(folder, new File(obb).getName());
            Files.copy(new File(obb).toPath(), placed.toPath());
            System.out.println("OBB placed: " + placed);
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launcher);

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Asked for: " + String.join(", ", request.requestedPermissions) + " - granted");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // A new int array holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so the
            // splash hears that every permission was granted.
            int[] granted = new int[request.requestedPermissions.length];
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Drops the activities started before the tap, so the loop sees only what the tap opens.
        shadowOf(splash).clearNextStartedActivities();

        System.out.println("Tap on the splash");
        touch(splash, 160, 235);

        Dialog dialog = null;
        Intent started = null;
        // Waits up to 60 s, running the main looper every 10 ms. It stops once an activity starts,
        // or after the first pass if neither an activity nor a progress dialog has appeared.
        for (long end = System.currentTimeMillis() + 60000; started == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first ProgressDialog is kept and printed.
            if (dialog == null && ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("Dialog: " + shadowOf((ProgressDialog) dialog).getMessage());
            }
            started = shadowOf(splash).getNextStartedActivity();
            if (started == null && dialog == null) break;
        }
        if (dialog != null) System.out.println("Dialog " + (dialog.isShowing() ? "still showing" : "closed"));
        if (started == null) {
            System.out.println("Nothing opened: the splash stays open");
            return;
        }
        System.out.println("Splash " + (splash.isFinishing() ? "finished" : "still open"));

        Activity game = open(started);
        CoreOptions core = new CoreOptions(game);
        // CoreOptions sets exactly one of these five names, so exactly one line is printed.
        for (String name : new String[]{"PSX", "N64", "MD", "WSC", "NES"}) {
            if (core.isCore(name)) System.out.println("Game file: " + started.getStringExtra("ROM_FILE") + ", core: " + name);
        }

        String touch = System.getProperty("touch");
        if (touch != null) {
            String[] xy = touch.split(",");
            System.out.println("Touch at " + touch + ", then lift");
            // Clears the log so that only this tap's messages are printed.
            ShadowLog.clear();
            touch(game, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("NativeBridge")) System.out.println("Sent to the core: " + log.msg);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name its component, since the class is loaded from that name.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + type.getSimpleName() + " (" + screen.getWidth() + " x " + screen.getHeight() + ")");
        return activity;
    }

    private static void touch(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends a down and, 50 ms later, an up at the same point through the decor view, so the
        // normal touch dispatch handles them. Idling afterwards runs any work the tap posted.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
