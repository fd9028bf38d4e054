/*
 * Shows a full-screen splash image from the app's assets and, on a tap, runs playGame, which
 * either starts unpacking the game archive or launches the game activity. FileUtils reports the
 * end of unpacking through onExtractFinished, which re-runs playGame so the launch follows without
 * another tap. The one progress dialog built in onCreate is shared with FileUtils, which shows,
 * updates and dismisses it while unpacking. A denied storage permission closes the activity.
 */
package com.lansaLia.heroesOfMarvelBatles;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lansaLia.heroesOfMarvelBatles.utils.FileUtils;
import com.lansaLia.heroesOfMarvelBatles.utils.PermissionUtils;
import com.lansaLia.heroesOfMarvelBatles.utils.SmartUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splash screen. A tap, or the end of an extraction that left a game file, runs playGame, which
 * either extracts the game files or opens the activity named by native code with the game file
 * found.
 */
public class MainActivity extends Activity implements View.OnClickListener, FileUtils.ExtractFileCallback
{

    /**
     * Built once in onCreate and passed to FileUtils.extract on each run; it is not cancelable, so
     * it stays up until the extraction task dismisses it.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // SmartUtils casts this context to Activity, so it must be given the activity itself.
        SmartUtils.init(this);

        // check storage permission
        if(!PermissionUtils.checkStoragePermission(this)) PermissionUtils.requestPermissionStorage(this);

        LinearLayout linearLayout = new LinearLayout(this);

        final ImageView imageView = new ImageView(this);
        imageView.setScaleType( ImageView.ScaleType.FIT_XY );
        // The image fills the whole layout, so a tap anywhere on the screen starts playGame.
        imageView.setOnClickListener(this);

        try {

            // If the asset cannot be opened, the exception is only logged and the view is added
            // without an image, so tapping still works.
            InputStream stream = getAssets().open( "splash.jpg");

            Drawable drawable = Drawable.createFromStream( stream, null );

            imageView.setImageDrawable( drawable );

            stream.close();

        }
        catch ( IOException ex ) { ex.printStackTrace(); }

        // Starts at 0 in horizontal style; FileUtils switches it between indeterminate and
        // percentage mode as zip4j reports progress.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);

        linearLayout.addView( imageView, new LinearLayout.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT,

                ViewGroup.LayoutParams.MATCH_PARENT ) );

        setContentView(linearLayout);
    }

    /**
     * Implemented in the native-lib library loaded by the static block below; its result is used
     * as a fully qualified class name for Class.forName.
     */
    native String classGameWithName();

    @Override
    public void onClick(View v) { playGame(); }

    /**
     * Success alone is not enough: without a game file in the data folder, playGame would start
     * another extraction instead of launching.
     */
    @Override
    public void onExtractFinished(boolean success) { if(success && !TextUtils.isEmpty(FileUtils.getFileGame(this))) playGame(); }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only denial acts, by closing the activity; acceptance needs no step because storage is
        // read on the next tap.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, new PermissionUtils.PermissionCallback() {

            @Override
            public void onPermissionAccepted() { }

            @Override
            public void onPermissionDenied() {

                finish();
            }
        });
    }

    /**
     * The callback re-enters here only when extraction succeeded and left a game file. Otherwise
     * the splash waits for the next tap.
     */
    private void playGame() {

        // Runs on every call, before the game check, so a tap may show an ad whether it extracts
        // or launches.
        SmartUtils.showAdsBoolean(this);

        String game = FileUtils.getFileGame(this);

        if(TextUtils.isEmpty(game)) {

            // Returns at once and onExtractFinished is called later; when no .obb file exists,
            // nothing happens and no callback comes.
            FileUtils.extract(this, mProgressDialog, this);
        }
        else {

            String nomeClass = classGameWithName();

            try {


                // A name the class loader cannot find is only logged, and the splash stays open.
                Class mClass = Class.forName(nomeClass);

                Intent intent = new Intent(this, mClass);
                // The absolute path of the game file is passed under the ROM_FILE key.
                intent.putExtra("ROM_FILE", game);

                startActivity(intent);

                // Finishing removes the splash, so leaving the game does not return to it.
                finish();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }

    }



    static {System.loadLibrary("native-lib");}
}
