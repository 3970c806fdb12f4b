/*
 * Both the client and the ImageView are held weakly, and so is the loader inside LoadBitmapTask,
 * so a pending decode keeps none of them alive. startLoadingBitmap cancels any earlier task before
 * it starts a new one, so a loader has at most one task that can deliver a result. onBitmapLoaded
 * clears that task and then reports to the client.
 */
package it.garnotix.myapplication.images_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes the profile photo off the main thread and shows it in the ImageView; the client learns
 * whether an image is shown.
 */
public class ProfileImageLoader {
    private final WeakReference<ProfileImageLoaderClient> clientWeakReference;
    private final WeakReference<ImageView> imageViewWeakReference;
    private LoadBitmapTask loadBitmapTask = null;

    public <T extends Context & ProfileImageLoaderClient> ProfileImageLoader(T client, ImageView imageView) {
        this.clientWeakReference = new WeakReference<>(client);
        this.imageViewWeakReference = new WeakReference<>(imageView);
    }

    /**
     * Call once the ImageView is laid out (e.g. from View.post): its size bounds the decoding.
     */
    public void startLoadingBitmap(String path) {
        resetImageLoader();
        ImageView imageView = imageViewWeakReference.get();
        if (imageView == null)
            return;
        // The larger side bounds the decode; a 300x200 view gives 300. Before layout both sides
        // are 0, and the task then falls back to DEFAULT_MAX_SIZE.
        int maxSize = Math.max(imageView.getWidth(), imageView.getHeight());
        loadBitmapTask = new LoadBitmapTask(this, maxSize);
        loadBitmapTask.execute(path);
    }

    /**
     * Cancels a pending load; its result is then dropped.
     */
    public void resetImageLoader() {
        if (loadBitmapTask != null) {
            // A cancelled AsyncTask does not reach onPostExecute, so a stale photo cannot replace
            // a newer one.
            loadBitmapTask.cancel(true);
            loadBitmapTask = null;
        }
    }

    private void onBitmapLoaded(Bitmap bitmap) {
        loadBitmapTask = null;
        ImageView imageView = imageViewWeakReference.get();
        ProfileImageLoaderClient client = clientWeakReference.get();
        // The client hears false when the view has been collected or when decoding returned null.
        if (imageView != null && bitmap != null)
            imageView.setImageBitmap(bitmap);
        if (client != null)
            client.onImageLoaded(imageView != null && bitmap != null);
    }

    private static class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ProfileImageLoader> loaderWeakReference;
        private final int maxSize;

        LoadBitmapTask(ProfileImageLoader loader, int maxSize) {
            this.loaderWeakReference = new WeakReference<>(loader);
            // Zero or a negative size means the view had no size yet, so the shared default is
            // used instead.
            this.maxSize = maxSize > 0 ? maxSize : ImagesUtil.DEFAULT_MAX_SIZE;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            return ImagesUtil.getRotatedBitmapFromImagePath(paths[0], maxSize);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ProfileImageLoader loader = loaderWeakReference.get();
            // A collected or cancelled loader gets nothing, and the client is not told.
            if (loader != null && !isCancelled())
                loader.onBitmapLoaded(bitmap);
        }
    }
}
