/*
 * Base for AsyncTasks that produce a String, with a helper that turns a Bitmap into Base64 text.
 */
package it.dralefen.sdk.internal;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class BaseEncodingTask extends AsyncTask<Void, Void, String> {

    protected static final float MAX_DIMENSION = 200f;

    private final BitmapUtils bitmapUtils;

    protected BaseEncodingTask(BitmapUtils bitmapUtils) {
        assert bitmapUtils != null;

        this.bitmapUtils = bitmapUtils;
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and Base64-encodes the bytes; Base64.DEFAULT
     * wraps lines. A null bitmap gives null.
     */
    protected String encodeBitmapToString(Bitmap bitmap) {
        String encodedBitmap = null;

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            encodedBitmap = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

            try {
                baos.close();
            } catch (IOException ignored) {
            }
        }

        return encodedBitmap;
    }

    private BaseEncodingTask() {
        bitmapUtils = null;
    }
}
