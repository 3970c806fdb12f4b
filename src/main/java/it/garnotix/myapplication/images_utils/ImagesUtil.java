/*
 * Decodes in two passes, bounds first to choose a power-of-two sample size, then pixels, and
 * lastly one matrix scales the longer side down to maxSize and applies the EXIF rotation. Images
 * come from a file path or a content Uri; the ImageView overloads use the view's larger side, or
 * DEFAULT_MAX_SIZE while it is unmeasured, and leave the view unchanged when decoding fails.
 * Photos can also be handed to the media scanner and bitmaps encoded as Base64 JPEG.
 */
package it.garnotix.myapplication.images_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images scaled down to a maximum size and turned upright by their EXIF orientation.
 */
public class ImagesUtil {
    private static final String LOG_TAG = "ImagesUtil";
    /**
     * Used when the ImageView has no size yet.
     */
    static final int DEFAULT_MAX_SIZE = 1024;
    private static final int JPEG_QUALITY = 80;

    /**
     * Lets the media scanner add the photo to the gallery.
     */
    public static void androidGalleryAddPic(Context context, String path) {
        // Null MIME types let the scanner infer the type from the file; no completion callback is
        // used.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static void updateImageView(String path, ImageView imageView) {
        // Width and height are 0 before layout, which selects the default size.
        int maxSize = Math.max(imageView.getWidth(), imageView.getHeight());
        setBitmap(imageView, getRotatedBitmapFromImagePath(path, maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE));
    }

    public static void updateImageView(String path, ImageView imageView, int width, int height) {
        // No default here: with both sizes 0 or less, maxSize is not positive and the image is
        // decoded at full size with no scaling.
        setBitmap(imageView, getRotatedBitmapFromImagePath(path, Math.max(width, height)));
    }

    public static void updateImageView(ContentResolver contentResolver, Uri uri, ImageView imageView) {
        int maxSize = Math.max(imageView.getWidth(), imageView.getHeight());
        setBitmap(imageView, getRotatedBitmapFromContentUri(contentResolver, uri, maxSize > 0 ? maxSize : DEFAULT_MAX_SIZE));
    }

    private static void setBitmap(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    /**
     * Null when the file cannot be decoded.
     */
    public static Bitmap getRotatedBitmapFromImagePath(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight and returns no bitmap.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        // When EXIF cannot be read the bitmap is still returned, unrotated.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w(LOG_TAG, "EXIF non leggibile: " + e.getMessage());
        }
        return scaleAndRotate(bitmap, maxSize, orientation);
    }

    /**
     * Null when the content cannot be read or decoded. EXIF is read from Android 7 on.
     */
    public static Bitmap getRotatedBitmapFromContentUri(ContentResolver contentResolver, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens a new stream because decoding consumes it; try-with-resources closes
            // each.
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
            options.inSampleSize = sampleSize(options, maxSize);
            options.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (bitmap == null)
                return null;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // Reading EXIF from a stream needs Android 7; earlier the orientation stays normal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                    orientation = new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "EXIF non leggibile: " + e.getMessage());
                }
            }
            return scaleAndRotate(bitmap, maxSize, orientation);
        } catch (IOException | SecurityException e) {
            Log.e(LOG_TAG, "Errore: lettura di " + uri + " fallita - " + e.getMessage());
            return null;
        }
    }

    /**
     * JPEG, Base64 without line breaks.
     */
    public static String compressAndEncodeBitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The largest power of two that keeps the longer side at least maxSize.
     */
    private static int sampleSize(BitmapFactory.Options options, int maxSize) {
        // For 4000x3000 and maxSize 1024: 4000/2 = 2000 >= 1024 gives 2, 4000/4 = 1000 < 1024
        // stops, so 2000x1500 is decoded and scaleAndRotate reduces it to 1024x768. A maxSize of 0
        // or less keeps 1.
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (maxSize > 0 && longerSide / (sampleSize * 2) >= maxSize)
            sampleSize *= 2;
        return sampleSize;
    }

    private static Bitmap scaleAndRotate(Bitmap bitmap, int maxSize, int orientation) {
        Matrix matrix = new Matrix();
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Only shrinks; a bitmap already within maxSize keeps its size.
        if (maxSize > 0 && longerSide > maxSize) {
            float scale = (float) maxSize / longerSide;
            matrix.postScale(scale, scale);
        }
        // Only the three pure rotations are applied; mirrored EXIF orientations fall to default
        // and stay as they are.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        // Nothing to scale or rotate, so the decoded bitmap is returned without a copy.
        if (matrix.isIdentity())
            return bitmap;
        // createBitmap fits the transformed image into new bounds, so rotating about the origin
        // needs no translation; filtering smooths the scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
