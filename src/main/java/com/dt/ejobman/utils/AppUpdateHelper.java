/*
 * Offers an in-app update when a server-reported version code is higher than the installed one.
 * checkLatestVersion stores the URL and activity in static fields and builds the progress dialog.
 * Its Yes button opens the Play Store, or starts a download after first asking for storage write
 * access if that is missing. The host activity must pass the result of that request to
 * runTimePermissionResult. Ion writes the APK to one fixed file, and Install opens the installer
 * only when the file's package name and signatures match the installed app.
 */
package com.dt.ejobman.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.dt.ejobman.App;
import com.dt.ejobman.R;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Arrays;

public class AppUpdateHelper {
    /**
     * Static state shared by every method here. checkLatestVersion sets URL and context and builds
     * pDialog, so it must run before the other entry points, and a later call replaces them.
     */
    private static String URL;
    private static Activity context;
    static Future<File> downloading;
    private static File downloadedFile;
    private static final int PERMISSIONS_REQUEST_WRITE_SD = 201;

    /*
    * pass the latest version reported by the web api
    * if it is newer than the installed one
    *       process 1. play store
    *               2. on manual update
    * */
    public static boolean checkLatestVersion(int latestVersion, final boolean isPlayStoreUrl, String _URL, Activity _context) {
        // True means no prompt was shown: the reported version was not positive or not newer than
        // the installed one.
        boolean notRequireUpdate = true;

        if (latestVersion > 0) {
            URL = _URL;
            context = _context;

            // Built before any prompt, even when no update follows, so download has a dialog bound
            // to this activity.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Downloading file. Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    resetDownload();
                }
            });
            // Install stays hidden until a download succeeds, then hands over to the check in
            // install.
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Install", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    install();
                }
            });
            // compare the given latest version with the installed one
            if (latestVersion > App.getAppVersion(context)) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set dialog message
                alertDialogBuilder.setMessage("Please download the latest version of " + context.getString(R.string.app_name));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // on the play store path, open the store and close
                        // current activity
                        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                        // The store path closes the calling activity once the listing is opened;
                        // the manual path keeps it open for the download dialog.
                        if (isPlayStoreUrl) {
                            try {
                                // The market: link opens the store app; if no app handles it, the
                                // https listing is tried instead.
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            } finally {
                                context.finish();
                                dialog.cancel();
                            }
                        } else {
                            // With no URL the manual path does nothing. When a permission request
                            // was sent, the download waits for runTimePermissionResult.
                            if (URL != null && !URL.isEmpty()) {
                                if(!requestSDCardWriteAccess())
                                    download(URL);
                            }
                        }
                    }
                });
                // add a another button "No"
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show the alert dialog
                alertDialog.show();

                notRequireUpdate = false;
            }

        }
        return notRequireUpdate;
    }

    /**
     * Activity.requestPermissions exists from API 23, hence the annotation. Returns true only when
     * the permission was missing and a request was issued.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean requestSDCardWriteAccess() {
        boolean requested = false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requested = true;
            context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_SD);
        }
        return requested;
    }

    /**
     * Other request codes are ignored. Only the first result is read because only one permission
     * is requested; a denial shows a toast and downloads nothing.
     */
    public static void runTimePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SD: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download(URL);
                } else {
                    App.Toast(context, "Please provide permission to proceed");
                }
                return;
            }
        }
    }

    private static ProgressDialog pDialog;

    /**
     * The parameter shadows the URL field. While a held future is not cancelled, a call only
     * cancels and clears it, and the next call starts a new download.
     */
    private static void download(String URL) {
        if (downloading != null && !downloading.isCancelled())
            resetDownload();
        else {

            // The dialog is shown before getButton because its buttons exist only once it is
            // shown; Install is hidden again for the new download.
            pDialog.show();
            pDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            // getFileDirectory runs while the request is built, so any earlier APK at that path is
            // deleted before Ion writes to it.
            downloading = Ion.with(context)
                    .load(URL)
                    .progressDialog(pDialog)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // A total of 0 or less leaves the bar unchanged. Long arithmetic
                            // avoids overflow: 2,500,000 of 10,000,000 bytes gives 25.
                            if (total > 0)
                                pDialog.setProgress((int) (100L * downloaded / total));
                            System.out.println(downloaded + " / " + total);

                        }
                    })
                    .write(getFileDirectory())
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // On success the file is kept for install, Stop becomes Close and
                            // Install is shown; on failure only the message changes.
                            if (file != null && e == null) {
                                pDialog.setMessage("Download Completed.\nFile Downloaded to " + file.getPath());

                                downloadedFile = file;
                                pDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText("Close");
                                pDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            } else
                                pDialog.setMessage("App download Failed " + e.getMessage());
                        }
                    });
        }
    }

    private static void resetDownload() {
        // Only a live future is cancelled and dropped; a null or already cancelled one is left
        // alone.
        if (downloading != null && !downloading.isCancelled()) {
            downloading.cancel();
            downloading = null;
        }
    }

    private static void install() {
        // With no download yet, or an APK that fails the check, this stops with a toast and the
        // installer never opens.
        if (downloadedFile == null || !hasInstalledAppSignature(downloadedFile)) {
            App.Toast(context, "The downloaded file could not be verified");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private static boolean hasInstalledAppSignature(File apk) {
        PackageManager pm = context.getPackageManager();
        try {
            // Reads the package name and signing certificates from the APK file; the result is
            // null when the file cannot be parsed.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            // An unparsable or unsigned archive, or one for another package, is rejected before
            // the installed app is looked up.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element and in order, so
            // every certificate must match.
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Uses the external storage root when it is mounted, else the data directory, and names the
     * file app_name plus .apk.
     */
    public static File getFileDirectory() {
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File filePath = null;
        try {
            filePath = isSDPresent ? new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + ".apk") : new File(Environment.getDataDirectory(), context.getString(R.string.app_name) + ".apk");
            // An old copy is deleted so that a stale APK from an earlier download does not remain
            // at the path.
            if (filePath.exists())
                filePath.delete();
        } catch (Exception e) {
            // On any error the download is cancelled and the dialog shows the reason. Returning
            // from finally discards the exception, so the path may come back null.
            resetDownload();
            pDialog.setMessage("We can't able to download file to your device. ref:" + e.getMessage());
        } finally {
            return filePath;
        }


    }
}
