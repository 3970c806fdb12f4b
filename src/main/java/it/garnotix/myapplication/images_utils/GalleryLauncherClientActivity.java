package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * An activity that picks images through ImageGalleryLauncher. It forwards the permission result
 * of request code 5 and the activity result of PICK_IMAGE to these methods.
 */
public interface GalleryLauncherClientActivity {
    void onGalleryLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);

    /**
     * When resultCode is RESULT_OK, data.getData() holds the picked image's content Uri.
     */
    void onGalleryLauncherResult(int resultCode, Intent data);
}
