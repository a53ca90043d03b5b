/*
 * Encodes one bitmap to Base64 off the main thread and reports the result to an optional listener
 * on the main thread.
 */
package it.dralefen.sdk.internal;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

class BitmapEncodingTask extends BaseEncodingTask {

    private Bitmap bitmap;
    private OnEncodingCompleteListener listener;

    BitmapEncodingTask(Bitmap bitmap, BitmapUtils bitmapUtils, OnEncodingCompleteListener listener) {
        super(bitmapUtils);
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return encodeBitmapToString(bitmap);
    }

    @Override
    protected void onPostExecute(String encodedImage) {
        if (listener != null) {
            // A null or empty result, including one from a null bitmap, is reported as an error.
            if (!TextUtils.isEmpty(encodedImage)) {
                listener.onEncodingComplete(encodedImage);
            } else {
                listener.onEncodingError();
            }
        }
    }

    void start() {
        // Uses the shared thread pool, so the task runs in parallel with other AsyncTasks instead
        // of queuing on the serial default executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
