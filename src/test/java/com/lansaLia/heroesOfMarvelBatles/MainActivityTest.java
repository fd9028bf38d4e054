/*
 * Tests MainActivity under Robolectric: the splash screen, the storage permission request, what a
 * tap on the splash does, and the shared gap between ads. Each test builds the activity through
 * start, then drives it by tapping the image that splash finds. For the tap tests, a game file is
 * placed in files/data or a zip is written as main.obb in the external obb folder. Ads are counted
 * from "ad shown" messages logged under the UnityAds tag, and SmartUtils's private oldShow
 * timestamp is set by reflection to fake elapsed time.
 */
package com.lansaLia.heroesOfMarvelBatles;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyderel.retrobox.emu.EmuActivity;
import com.lansaLia.heroesOfMarvelBatles.utils.SmartUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Permissions must be granted before setup, because onCreate decides then whether to ask for
     * them.
     */
    private MainActivity start(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ImageView splash(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the first child of the activity's root layout, so it breaks if the splash image
        // stops being that view.
        return (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static File gameFolder(MainActivity activity) {
        return new File(activity.getFilesDir(), "data");
    }

    private static File obbFolder(MainActivity activity) {
        // mkdirs is needed because the emulated external storage starts without the package's obb
        // folder.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        folder.mkdirs();
        return folder;
    }

    private static long adsShown() {
        return ShadowLog.getLogsForTag("UnityAds").stream().filter(l -> l.msg.equals("ad shown")).count();
    }

    @Test
    public void opensSplashInitialisesAdsAndAsksForStorage() {
        MainActivity activity = start(false);

        ImageView splash = splash(activity);
        assertEquals(ImageView.ScaleType.FIT_XY, splash.getScaleType());
        assertEquals(320, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        // Index 0 requires initialisation to be the first UnityAds message, logged before any ad
        // is shown.
        assertEquals("initialized YOUR_UNITY_GAME_ID", ShadowLog.getLogsForTag("UnityAds").get(0).msg);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Once both permissions are held, no request is made at all.
        assertNull(shadowOf(start(true)).getLastRequestedPermission());
    }

    @Test
    public void deniedStorageClosesAndAcceptedWaitsForTap() {
        MainActivity denied = start(false);
        // One denied permission out of two is enough to finish the activity.
        denied.onRequestPermissionsResult(shadowOf(denied).getLastRequestedPermission().requestCode,
                STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        MainActivity accepted = start(false);
        // Clearing first means a null below proves that granting started nothing, not that an
        // earlier start was missed.
        shadowOf(accepted).clearNextStartedActivities();
        accepted.onRequestPermissionsResult(shadowOf(accepted).getLastRequestedPermission().requestCode,
                STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(accepted.isFinishing());
        assertNull(shadowOf(accepted).getNextStartedActivity());
    }

    @Test
    public void tapExtractsObbMovesBiosAndOpensGame() throws Exception {
        MainActivity activity = start(true);
        // The archive holds a 4096-byte game.iso and a bios.bin, so one extraction tests both
        // where the game lands and where the BIOS goes.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbFolder(activity), "main.obb")))) {
            zip.putNextEntry(new ZipEntry("game.iso"));
            zip.write(new byte[4096]);
            zip.putNextEntry(new ZipEntry("bios.bin"));
            zip.write("BIOS".getBytes());
        }

        Intent started = tapAndWait(activity);

        assertNotNull(started);
        assertEquals(EmuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(gameFolder(activity), "game.iso").getAbsolutePath(), started.getStringExtra("ROM_FILE"));
        // Only game.iso remains in files/data, which shows bios.bin was moved out of it, not
        // copied.
        assertArrayEquals(new String[]{"game.iso"}, gameFolder(activity).list());
        assertEquals("BIOS", new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "epsxe/bios/bios.bin").toPath())));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWithGameOpensItAtOnce() throws Exception {
        MainActivity activity = start(true);
        File game = new File(gameFolder(activity), "game.cue");
        game.getParentFile().mkdirs();
        assertTrue(game.createNewFile());

        // With a game already present, the launch happens during the click itself, with no dialog
        // and no waiting.
        splash(activity).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmuActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(game.getAbsolutePath(), started.getStringExtra("ROM_FILE"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWithoutGameOrGoodObbStays() throws Exception {
        MainActivity activity = start(true);
        // A bios.bin left in the data folder is no game.
        gameFolder(activity).mkdirs();
        // An empty bios.bin is the only file here, so the test shows that a BIOS is not picked as
        // the ROM.
        assertTrue(new File(gameFolder(activity), "bios.bin").createNewFile());
        splash(activity).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without an obb, the tap does not even show the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // An archive that zip4j cannot open is only logged: no dialog, no callback.
        Files.write(new File(obbFolder(activity), "main.obb").toPath(), "not a zip".getBytes());
        splash(activity).performClick();
        // Idling runs anything posted to the main thread by the failed attempt, so the checks
        // below see its full effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // An archive with no game, or with a damaged entry, is extracted once and the splash waits.
        obb(activity, "readme.txt");
        assertNull(tapAndWait(activity));
        File obb = obb(activity, "game.iso");
        byte[] bytes = Files.readAllBytes(obb.toPath());
        // Offsets 26 and 28 of the zip local header hold the name and extra-field lengths. For
        // "game.iso" with no extra field, this is 30 + 8 + 0 = 38, the first data byte. In
        // deflate, 7 sets BFINAL and the reserved block type 3.
        bytes[30 + bytes[26] + bytes[28]] = 7; // the entry's data opens with an invalid deflate block
        Files.write(obb.toPath(), bytes);
        assertNull(tapAndWait(activity));
        assertFalse(activity.isFinishing());
    }

    /** Places main.obb holding one entry. */
    private static File obb(MainActivity activity, String name) throws Exception {
        File obb = new File(obbFolder(activity), "main.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(new byte[4096]);
        }
        return obb;
    }

    /** Taps, sees the progress dialog and waits up to 10 s for it to close: the activity opened, if any. */
    private static Intent tapAndWait(MainActivity activity) throws Exception {
        splash(activity).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // Extraction runs off the main thread, so each 10 ms pass idles the main looper to deliver
        // its result until the dialog closes or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        // Returns null when the work finished without opening the game.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void adsShareOneGap() throws Exception {
        MainActivity activity = start(true);
        // oldShow is static, so it is set with a null receiver.
        Field oldShow = SmartUtils.class.getDeclaredField("oldShow");
        oldShow.setAccessible(true);

        // No ad shown yet: the first passes, then the gap holds every kind back.
        oldShow.set(null, -1L);
        SmartUtils.forceShowAds(activity);
        assertEquals(1, adsShown());
        for (int i = 0; i < 50; i++) {
            SmartUtils.showAdsBoolean(activity);
            SmartUtils.showAds(activity);
            SmartUtils.forceShowAds(activity);
        }
        // 150 more calls of all three kinds, and none gets through once one ad has been shown.
        assertEquals(1, adsShown());

        // 71 s later the normal gap has passed but not the long one.
        oldShow.set(null, System.currentTimeMillis() - 71000);
        for (int i = 0; i < 50; i++) SmartUtils.showAds(activity);
        assertEquals(1, adsShown());
        // Fifty taps add only one ad: the first uses up the gap and holds the rest.
        for (int i = 0; i < 50; i++) splash(activity).performClick();
        assertEquals(2, adsShown());

        // 91 s later showAds uses up the gap only when its roll shows an ad: one of the two shows.
        oldShow.set(null, System.currentTimeMillis() - 91000);
        // If showAds shows an ad, forceShowAds is then held; if not, forceShowAds shows one.
        // Either way the count rises by exactly one.
        SmartUtils.showAds(activity);
        SmartUtils.forceShowAds(activity);
        assertEquals(3, adsShown());
    }
}
