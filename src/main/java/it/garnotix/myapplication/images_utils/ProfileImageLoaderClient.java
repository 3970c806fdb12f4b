package it.garnotix.myapplication.images_utils;

/**
 * Results reach it on the main thread, and only while the client has not been collected.
 */
public interface ProfileImageLoaderClient {
    /**
     * False when the image could not be loaded.
     */
    void onImageLoaded(boolean isImageVisible);
}
