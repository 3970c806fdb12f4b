/*
 * Checks the camera permission, creates an empty JPEG file, stores its absolute path in the
 * preferences and starts the camera app with a FileProvider Uri to that file so the photo lands
 * there. The permission answer and the photo come back to the activity, which forwards them to its
 * CameraLauncherClientActivity methods. Once the file exists, each failure to start the camera
 * deletes it again.
 */
package it.garnotix.myapplication.images_utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import it.garnotix.myapplication.BuildConfig;
import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the camera app into a new file of the app's Pictures directory. The file
 * path is stored in the preferences under prefKey before the camera starts, so the client reads
 * it back in onCameraLauncherResult.
 */
public class CameraLauncher {
    private static final String LOG_TAG = "CameraLauncher";
    /**
     * The clients' onRequestPermissionsResult matches this code.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 4;
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    private final Activity activity;
    private final CameraLauncherClientActivity client;
    private final SharedPreferences preferences;
    private final String prefKey;

    /**
     * The bound ties both roles to one object: the same activity starts intents and receives the
     * client callbacks.
     */
    public <T extends Activity & CameraLauncherClientActivity> CameraLauncher(T activity, SharedPreferences preferences, String prefKey) {
        this.activity = activity;
        this.client = activity;
        this.preferences = preferences;
        this.prefKey = prefKey;
    }

    /**
     * Asks for the permissions first when they are missing; the client calls this again once they
     * are granted.
     */
    public void safelyLaunchCameraIntent() {
        // The answer to the request arrives asynchronously, so this call ends here and the client
        // calls again after the grant.
        if (!PermissionsUtil.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, CAMERA_PERMISSIONS_REQUEST_CODE);
            return;
        }
        // FEATURE_CAMERA_ANY accepts any camera, front, back or external.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            client.noCameraAvailable();
            return;
        }

        File photoFile;
        try {
            File picturesDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile adds random digits to the prefix, so each call makes a new file named
            // like IMG_<millis>_<digits>.jpg.
            photoFile = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", picturesDirectory);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Errore: creazione del file immagine fallita - " + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, activity);
            return;
        }

        try {
            // The authority must match the declared FileProvider; a file outside its configured
            // paths throws IllegalArgumentException, handled below.
            Uri photoUri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".provider", photoFile);
            // commit writes synchronously, so the path is stored before the camera app takes over
            // the screen.
            preferences.edit().putString(prefKey, photoFile.getAbsolutePath()).commit();
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The grant flags let the camera app write the photo through the Uri.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(takePictureIntent, StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode());
        } catch (ActivityNotFoundException e) {
            // No app handles image capture; the empty file is removed before the client is told.
            deleteFileOnPath(photoFile.getAbsolutePath());
            client.noCameraAvailable();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Errore: FileProvider non configurato per " + photoFile + " - " + e.getMessage());
            deleteFileOnPath(photoFile.getAbsolutePath());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, activity);
        }
    }

    /**
     * A null path or missing file does nothing; a failed deletion is only logged.
     */
    public void deleteFileOnPath(String path) {
        if (path == null)
            return;
        File file = new File(path);
        if (file.exists() && !file.delete())
            Log.e(LOG_TAG, "Errore: impossibile cancellare " + path);
    }
}
