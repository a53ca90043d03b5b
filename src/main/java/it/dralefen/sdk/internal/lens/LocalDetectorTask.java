/*
 * Runs a list of detectors over one camera frame on an AsyncTask background thread and passes the
 * merged results to a listener on the main thread. Each task is single use: processFrameData
 * starts it at most once. The listener is held through a weak reference, so a pending task does
 * not keep it alive.
 */
package it.dralefen.sdk.internal.lens;

import android.os.AsyncTask;

import it.dralefen.sdk.internal.util.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the given local detectors on a single camera frame in the background.
 */
public class LocalDetectorTask extends AsyncTask<byte[], Void, List<DetectorResult>> {
    private final static String TAG = "Dralefen.Detection";

    /**
     * listener that receives detector results from this task
     */
    private final WeakReference<LocalDetectorResultListener> listenerRef;

    /**
     * list of DralefenDetectors that process frame data
     */
    private final List<DralefenDetector> detectors;

    /**
     * the camera frame data
     */
    private final byte[] data;

    /**
     * the dimensions of the frame image
     */
    private final int width;
    private final int height;

    /**
     * flag for tracking if this instance has already been started
     */
    private boolean hasBeenExecuted;

    public LocalDetectorTask(List<DralefenDetector> dralefenDetectors,
                      LocalDetectorResultListener listener,
                             byte[] data,
                             final int width, final int height) {
        assert dralefenDetectors != null;
        assert listener != null;

        this.data = data;
        this.detectors = dralefenDetectors;
        listenerRef = new WeakReference<>(listener);

        this.width = width;
        this.height = height;
    }

    public boolean hasBeenExecuted() {
        return hasBeenExecuted;
    }

    public void processFrameData() {
        Logging.getInstance().d(TAG, "processFrameData");
        // AsyncTask allows execute only once per instance, so this flag turns repeated calls into
        // no-ops.
        if (!hasBeenExecuted) {
            hasBeenExecuted = true;
            execute(data);
        }
    }

    @Override
    protected List<DetectorResult> doInBackground(byte[]... byteData) {
        Logging.getInstance().d(TAG, "doInBackground");

        // Stays null unless some detector returns results, so the listener gets null rather than
        // an empty list when nothing is found.
        List<DetectorResult> results = null;

        if (byteData == null || byteData.length <= 0) return results;
        if (detectors == null) return results;

        // Detectors run one after another on the same frame in list order, and their results are
        // appended in that order; a barcode detector listed before an image match detector puts
        // barcode results first.
        for (DralefenDetector detector : detectors) {
            List<DetectorResult> dResults = detector.getDetectorResultsFromFrameData(byteData[0],
                    width, height);

            if (dResults == null || dResults.isEmpty()) continue;

            if (results == null) results = new ArrayList<>();
            results.addAll(dResults);
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<DetectorResult> detectorResults) {
        Logging.getInstance().d(TAG, "onPostExecute");
        // Runs on the main thread after doInBackground; if the listener has already been garbage
        // collected, the results are discarded.
        LocalDetectorResultListener listener = listenerRef.get();

        if (listener == null) return;

        listener.onLocalDetectorResultsReceived(detectorResults);
    }
}
