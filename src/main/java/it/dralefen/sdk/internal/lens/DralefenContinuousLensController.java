/*
 * Handles each batch of local detector results for a lens in either tracking or manual mode. It
 * forwards the batch to detection listeners, plays the notification, updates the detection
 * rectangle or the tracking delegate, and submits a search request for the lens's workflow.
 * lastDetectionTime and a 2-second Timer together record whether an object is currently detected:
 * each new detection restarts the timer, and either the timer firing or an empty batch reports the
 * object as lost. Every return path of onLocalDetectorResultsReceived clears isProcessingFrame.
 */
package it.dralefen.sdk.internal.lens;

import android.text.TextUtils;

import it.dralefen.sdk.DralefenSearchRequest;
import it.dralefen.sdk.exception.searchtask.DralefenSearchTaskBuilderException;
import it.dralefen.sdk.exception.session.DralefenInvalidSessionException;
import it.dralefen.sdk.internal.DralefenLocalDetectionResultsManager;
import it.dralefen.sdk.internal.DralefenSessionInternal;
import it.dralefen.sdk.internal.DralefenTrackingAnimationDelegate;
import it.dralefen.sdk.internal.util.Logging;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public class DralefenContinuousLensController extends DralefenBaseLensController {
    /**
     * Set from the constructor's continuousMode flag; when true, detection is never suppressed and
     * results go to the tracking delegate if there is one.
     */
    boolean trackingEnabled;

    private Timer detectionResetTimer;

    /**
     * Time of the last detection in milliseconds, or -1 when nothing is detected; the checks for a
     * value above zero separate a first detection from a continuing one, and the timer thread also
     * resets it.
     */
    long lastDetectionTime = -1;

    private final HashMap<String, Object> options;

    DralefenContinuousLensController(String lensId,
                                  DralefenSessionInternal session,
                                  DetectorFactory detectorFactory,
                                  DralefenLocalDetectionResultsManager resultsManager,
                                  LocalDetectorNotificationController localDetectorNotificationController,
                                  int cameraPreviewSize_w, int cameraPreviewSize_h, int cameraPreviewDisplayOrientation,
                                  DralefenTrackingAnimationDelegate trackingDelegate,
                                  boolean continuousMode,
                                  HashMap<String, Object> options) {
        super(lensId,
                session, detectorFactory,
                resultsManager,
                localDetectorNotificationController,
                cameraPreviewSize_w, cameraPreviewSize_h,
                cameraPreviewDisplayOrientation,
                trackingDelegate,
                options);
        this.trackingEnabled = continuousMode;
        this.options = options;
    }

    private boolean containsBarcodeResult(List<DetectorResult> detectorResults) {
        for (DetectorResult r : detectorResults) {
            if (r.getDetectorType() == DetectorResult.DetectorResultType.BARCODE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any pending timer with a fresh 2000 ms one whose task runs on the Timer's own
     * thread, reports the object lost and resets lastDetectionTime to -1. Example: detections at 0
     * ms and 1500 ms leave a single timer due at 3500 ms unless another detection arrives first.
     */
    private void restartDetectionResetTimer() {
        if (detectionResetTimer != null) {
            detectionResetTimer.cancel();
            detectionResetTimer = null;
        }

        final int delay = 2000;
        detectionResetTimer = new Timer();
        detectionResetTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (trackingDelegate != null) {
                    trackingDelegate.didLooseTrackingObject();
                }
                lastDetectionTime = -1;
            }
        }, delay);
    }

    @Override
    boolean isDetectionSuppressed() {
        if (trackingEnabled) {
            return false;
        }

        return super.isDetectionSuppressed();
    }

    /**
     * True for every lens id except "dralefen.1D", so only the barcode lens skips drawing the
     * detection rectangle.
     */
    boolean isNonBarcodeLens() {
        return !"dralefen.1D".equals(lensId);
    }

    @Override
    public void onLocalDetectorResultsReceived(List<DetectorResult> detectorResults) {

        Logging.getInstance().d("Dralefen.Lens", "onLocalDetectorResultsReceived: " + (detectorResults != null ? detectorResults.size() : "empty"));

        // The option is expected to hold a Boolean when present; barcode results are skipped only
        // for the 1D and universal lenses, and only when that option is set.
        boolean barcodeSearchDisabled = options != null && options.get("DralefenKeyDisableBarcodeSearchTask") != null && (boolean) options.get("DralefenKeyDisableBarcodeSearchTask");
        boolean skipBarcodeResults = ("dralefen.1D".equals(lensId) || "dralefen.universal".equals(lensId)) && barcodeSearchDisabled;

        if (isDetectionSuppressed() || detectorResults == null || detectorResults.isEmpty()) {

            // if the tracked object is lost, notify the delegate right away, and only once
            if (trackingEnabled && lastDetectionTime > 0 && trackingDelegate != null) {
                if (detectionResetTimer != null) {
                    detectionResetTimer.cancel();
                    detectionResetTimer = null;
                }
                trackingDelegate.didLooseTrackingObject();
                lastDetectionTime = -1;
            }

            submitSearchRequest(null);
            isProcessingFrame = false;
            return;
        }

        // Listeners see the full list, before buildLocalSearchRequest may remove barcode entries
        // from that same list.
        if (session.hasDetectionListeners()) {
            forwardDetectorResultsToListeners(detectorResults);
        }

        // The list is non-empty here because empty batches returned above; only the first result
        // positions the rectangle.
        DetectorResult topDetectorResult = detectorResults.get(0);

        if (trackingEnabled) {
            // handle tracking the located object.
            if (trackingDelegate != null) {

                // A continuing detection only updates tracking; the notification, start callback
                // and search request happen once per tracked object, while lastDetectionTime is
                // -1.
                if (lastDetectionTime > 0) {
                    trackingDelegate.trackDetectorResults(detectorResults);
                } else {
                    localDetectorNotificationController.playNotification();
                    trackingDelegate.didStartTrackingObject();

                    DralefenSearchRequest request = buildLocalSearchRequest(detectorResults, skipBarcodeResults);
                    submitSearchRequest(request);
                }

                // update current detection timer
                lastDetectionTime = System.currentTimeMillis();
                restartDetectionResetTimer();

                isProcessingFrame = false;
                return; // stop any processing here.
            }
        }

        // When barcode search is disabled and barcodes are present, the notification and rectangle
        // appear only on the first detection of a run. The timer keeps lastDetectionTime set while
        // barcodes keep arriving, so a steady barcode does not replay the notification every
        // frame.
        if (skipBarcodeResults && containsBarcodeResult(detectorResults)) {
            if (lastDetectionTime <= 0) {
                localDetectorNotificationController.playNotification();
                if (isNonBarcodeLens()) {
                    // update the position rectangle display
                    localDetectorNotificationController.updateDetectionRectangle(topDetectorResult.getDetectorType(),
                            topDetectorResult.getCorners(), displayOrientation,
                            width, height);
                }
            }

            // update current detection timer and restart detection timer
            lastDetectionTime = System.currentTimeMillis();
            restartDetectionResetTimer();
        } else {
            // In every other case, the notification plays for each batch that reaches this point.
            localDetectorNotificationController.playNotification();

            if (isNonBarcodeLens()) {
                // update the position rectangle display
                localDetectorNotificationController.updateDetectionRectangle(topDetectorResult.getDetectorType(),
                        topDetectorResult.getCorners(), displayOrientation,
                        width, height);
            }
        }

        DralefenSearchRequest request = buildLocalSearchRequest(detectorResults, skipBarcodeResults);
        submitSearchRequest(request);
        isProcessingFrame = false;
    }

    /**
     * When asked, removes barcode results from the given list in place, so the caller's list
     * changes too; if the builder fails, the failure is logged and null is returned, which
     * submitSearchRequest ignores.
     */
    private DralefenSearchRequest buildLocalSearchRequest(List<DetectorResult> detectorResults, boolean skipBarcodeResults) {
        if (skipBarcodeResults) {
            // barcode results are dropped from the search
            for (ListIterator<DetectorResult> i = detectorResults.listIterator(); i.hasNext(); ) {
                if (i.next().getDetectorType() == DetectorResult.DetectorResultType.BARCODE) {
                    i.remove();
                }
            }
        }

        // build the search request
        DralefenSearchRequest request = null;
        try {
            request = buildSearchRequest(detectorResults);
        } catch (DralefenSearchTaskBuilderException e) {
            Logging.getInstance().e("Dralefen.Lens", "automaticallySubmitLocalDetectionResults", e);
        }
        return request;
    }

    /**
     * Does nothing for a null request or for a lens with no workflow id. The cooldown timestamp is
     * updated only when the session returns a started task, and an invalid session is logged
     * rather than thrown.
     */
    private void submitSearchRequest(DralefenSearchRequest request) {
        if (request == null) return;
        String workflowId = session.getConfigHelper().getWorkflowIdFromLensId(lensId);

        if (TextUtils.isEmpty(workflowId)) return;

        try {
            if (session.startSearchTask(request, workflowId, this) != null) {
                detectionCooldownTimestamp = System.currentTimeMillis();
            }
        } catch (DralefenInvalidSessionException e) {
            Logging.getInstance().e("Dralefen.Lens", "automaticallySubmitLocalDetectionResults", e);
        }
    }
}
