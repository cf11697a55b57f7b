// Stand-in for Android-Image-Cropper's CropImageView: an ImageView that loads a Uri, rotates by degrees and crops a centred square (no crop window).
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Extends ImageView here, while the real view is a FrameLayout with its own crop overlay.
 */
public class CropImageView extends ImageView {
    private static final int MAX_SIDE = 2048;

    private Bitmap bitmap;
    private OnCropImageCompleteListener listener;

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    // Loads on the calling thread, scaled down by powers of two to at most MAX_SIDE; a failed load leaves the view empty.
    public void setImageUriAsync(Uri uri) {
        // Decoding blocks the caller here, while the real method loads the image in a background
        // task.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            Log.w("CropImageView", "Cannot load " + uri, e);
            bitmap = null;
        }
        setImageBitmap(bitmap);
    }

    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setImageBitmap(bitmap);
    }

    // Hands the centred square of the (rotated) image, or null when nothing is loaded, to the listener on the main thread.
    public void getCroppedImageAsync() {
        Bitmap cropped = null;
        if (bitmap != null) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        final CropResult result = new CropResult(cropped);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCropImageComplete(this, result);
            }
        });
    }
}
