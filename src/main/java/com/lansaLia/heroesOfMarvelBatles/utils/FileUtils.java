/*
 * Finds and unpacks the game data kept in the app's private data folder. extract picks the first
 * .obb file in this package's external obb directory and has zip4j unpack it into that folder on
 * its own thread, while an AsyncTask polls zip4j's progress monitor and drives the caller's
 * progress dialog. When unpacking ends, a bios.bin among the unpacked files is moved to the
 * epsxe/bios folder on external storage, the dialog is dismissed and the callback gets the result.
 * getFileGame then picks a game file from the folder by its suffix.
 */
package com.lansaLia.heroesOfMarvelBatles.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.progress.ProgressMonitor;

public class FileUtils {

    /**
     * Returns the data folder under the app's internal files directory, creating it on first use;
     * both unpacking and lookup use this folder.
     */
    private static File getFolder(Context context){

        File folder = new File( context.getFilesDir(), "data" );

        if(!folder.exists()) folder.mkdirs();

        return folder;
    }

    /**
     * Returns the absolute path of the first matching file, or null when the folder holds none.
     */
    public static String getFileGame(Context context){

        File pasta = getFolder(context);

        if(!pasta.exists()) pasta.mkdir();

        // The first match in listing order wins. Suffixes are tested without a dot, so for example
        // any name ending in "z" matches. A bios.bin that could not be moved out is not a game.
        for(File f : pasta.listFiles()){

            String caminho = f.getAbsolutePath();

            if(f.getName().equals("bios.bin")) continue;

            if(
                    caminho.endsWith("iso")
                            || caminho.endsWith("bin")
                            || caminho.endsWith("cbn")
                            || caminho.endsWith("img")
                            || caminho.endsWith("m3u")
                            || caminho.endsWith("mdf")
                            || caminho.endsWith("pbp")
                            || caminho.endsWith("toc")
                            || caminho.endsWith("znx")
                            || caminho.endsWith("z")
                            || caminho.endsWith("cue")
                    ) return f.getAbsolutePath();
        }

        // Null also covers an empty folder; the activity tests it with TextUtils.isEmpty and then
        // unpacks again.
        return null;
    }

    /**
     * Returns without calling the callback when the obb folder is missing, empty or has no .obb
     * file, so the dialog is never shown in those cases.
     */
    public static void extract(final Activity activity, @NonNull final ProgressDialog progressDialog, @NonNull final FileUtils.ExtractFileCallback callback){

        File obb = new File( Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());

        if(!obb.exists()) return;

        if(obb.list().length <= 0) return;

        for(File file : obb.listFiles()){

            if(file.getAbsolutePath().endsWith(".obb")){

                extractAll(activity, file.getAbsolutePath(), progressDialog, callback);

                // Only the first .obb in listing order is unpacked.
                break;
            }
        }
    }

    private static void extractAll( final Activity activity,  String file, final ProgressDialog progressDialog, final ExtractFileCallback callback){

        try{

            // Any zip4j error while opening or starting the unpack is caught below and only
            // logged, so the dialog never appears and the callback is not called.
            ZipFile zipFile = new ZipFile(file);

            // With this set, extractAll returns at once and zip4j unpacks on its own thread,
            // reporting through the ProgressMonitor handed to the task below.
            zipFile.setRunInThread(true);

            zipFile.extractAll( FileUtils.getFolder( activity ).getAbsolutePath() );

            AsyncTaskExecutor.executeConcurrently(new AsyncTask<ProgressMonitor, Integer, Boolean>() {

                // Cleared before each return; the loop below only ends through one of those
                // returns.
                private boolean running = true;

                @Override
                protected Boolean doInBackground(ProgressMonitor[] params) {

                    ProgressMonitor progressMonitor = params[0];

                    // Polls with no pause. READY ends with zip4j's result, which is an error when an
                    // entry failed. Any other state that is not BUSY, or any exception, ends with
                    // failure.
                    while (running) {

                        try {
                            switch (progressMonitor.getState()) {
                                case ProgressMonitor.STATE_READY:
                                    running = false;
                                    return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                                case ProgressMonitor.STATE_BUSY:
                                    // Publishes on every pass, so onProgressUpdate may receive the
                                    // same percentage many times.
                                    publishProgress(progressMonitor.getPercentDone());
                                    break;
                                default:
                                    running = false;
                                    return false;
                            }

                        } catch (Exception e) {
                            running = false;
                            return false;
                        }
                    }

                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);

                    // At 100 percent the bar turns indeterminate while zip4j finishes up; any
                    // lower value sets the bar and turns indeterminate mode off again if it was
                    // on.
                    if(values[0] >= 100) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog.setIndeterminate(true);
                            }
                        });
                    }
                    else {

                        progressDialog.setProgress(values[0]);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(progressDialog.isIndeterminate())
                                    progressDialog.setIndeterminate(false);
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {

                    super.onPreExecute();

                    // Runs on the UI thread before polling starts, so the dialog spins until the
                    // first busy percentage arrives.
                    progressDialog.setIndeterminate(true);

                    progressDialog.show();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    super.onPostExecute(result);

                    // Runs whatever the result, so a bios.bin from a failed unpack is also moved,
                    // and it runs before the callback looks for a game file.
                    copiedBios(activity);

                    progressDialog.dismiss();

                    // Called once, on the UI thread, after an unpack that actually started;
                    // success is zip4j's result for the whole archive.
                    callback.onExtractFinished(result);

                }
            }, new ProgressMonitor[]{zipFile.getProgressMonitor()});

        }catch(Exception e){

            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the data folder holds no bios.bin.
     */
    private static void copiedBios(Context context){

        File bios = new File( FileUtils.getFolder(context), "bios.bin" );

        if(!bios.exists()) return;

        File biosFolder = new File( Environment.getExternalStorageDirectory(), "epsxe/bios/");
        File savedFile = new File( biosFolder, "bios.bin" );

        if(!biosFolder.exists()) biosFolder.mkdirs();

        // Moves the file out of the data folder. Rename fails across filesystems, as from internal
        // to external storage, so the file is then copied and the original deleted.
        if(bios.renameTo(savedFile)) return;

        // Both streams are closed before the delete below; a failed copy returns early, so the
        // only copy stays in the data folder.
        try (InputStream in = new FileInputStream(bios); OutputStream out = new FileOutputStream(savedFile)) {

            byte[] buffer = new byte[8192];

            // Copies in 8 KB chunks; the loop ends when read returns -1 at end of file.
            for(int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        }
        catch (IOException e) { e.printStackTrace(); return; }

        bios.delete();
    }

    /**
     * Lets extract report its result to the caller once unpacking ends.
     */
    public interface ExtractFileCallback{void onExtractFinished(boolean success);}

}
