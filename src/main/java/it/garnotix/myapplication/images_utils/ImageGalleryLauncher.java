/*
 * Starts an ACTION_GET_CONTENT picker for any image type, asking first for the storage read
 * permission on Android versions before 13. The permission answer and the picked image come back
 * to the activity, which forwards them to its GalleryLauncherClientActivity methods.
 */
package it.garnotix.myapplication.images_utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import it.garnotix.myapplication.util.PermissionsUtil;
import it.garnotix.myapplication.util.StartActivityForResultsCode;
import it.garnotix.myapplication.util.ToastManager;

/**
 * Lets the user pick an image; the client reads its content Uri from data.getData().
 */
public class ImageGalleryLauncher {
    private static final String LOG_TAG = "ImageGalleryLauncher";
    /**
     * The client's onRequestPermissionsResult matches this code.
     */
    private static final int GALLERY_PERMISSIONS_REQUEST_CODE = 5;

    private final Activity activity;

    /**
     * Only the activity is kept; the bound only requires it to implement the client callbacks.
     */
    public <T extends Activity & GalleryLauncherClientActivity> ImageGalleryLauncher(T activity) {
        this.activity = activity;
    }

    /**
     * Up to Android 12 reading images needs the storage permission; it is asked for first.
     */
    public void safelyLaunchGetImageIntent() {
        // From Android 13 the picker's returned Uri comes with its own read grant, so no
        // permission is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!PermissionsUtil.hasPermissions(activity, permissions)) {
                // The client calls again once the permission is granted.
                ActivityCompat.requestPermissions(activity, permissions, GALLERY_PERMISSIONS_REQUEST_CODE);
                return;
            }
        }
        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.setType("image/*");
        try {
            activity.startActivityForResult(getImageIntent, StartActivityForResultsCode.PICK_IMAGE.getCode());
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Errore: nessuna app per scegliere immagini - " + e.getMessage());
            ToastManager.showCustomToastForUnexpectedException(LOG_TAG, activity);
        }
    }
}
