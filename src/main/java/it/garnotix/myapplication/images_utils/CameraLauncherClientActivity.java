package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * An activity that takes photos through CameraLauncher. It forwards the permission result of
 * request code 4 and the activity result of TAKE_PHOTO_FROM_CAMERA to these methods.
 */
public interface CameraLauncherClientActivity {
    void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);

    void onCameraLauncherResult(int resultCode, Intent data);

    /**
     * path is the one CameraLauncher stored under its prefKey before starting the camera.
     */
    void deleteUnusedFileOnResultCanceled(String path);

    /**
     * Called when the device has no camera or no app handles ACTION_IMAGE_CAPTURE.
     */
    void noCameraAvailable();
}
