/*
 * Validates a lens id and builds the controller for it. The id must pass both the session config's
 * check and DralefenModeUtil's check, and then a switch picks the controller class and its
 * starting mode. The 3D lens gets a DralefenLensController; the 2D, universal and 1D lenses get a
 * DralefenContinuousLensController. 2D always starts in manual mode, while the other two start in
 * tracking mode only when the labs proactive-search preference is on. Any id that fails a check or
 * is not handled by the switch raises DralefenInvalidLensException.
 */
package it.dralefen.sdk.internal.lens;

import android.content.Context;
import android.preference.PreferenceManager;

import it.dralefen.sdk.exception.lens.DralefenInvalidLensException;
import it.dralefen.sdk.internal.DralefenLocalDetectionResultsManager;
import it.dralefen.sdk.internal.DralefenModeUtil;
import it.dralefen.sdk.internal.DralefenSessionInternal;
import it.dralefen.sdk.internal.DralefenTrackingAnimationDelegate;

import java.util.HashMap;

public class DralefenLensControllerFactoryImpl implements DralefenLensControllerFactory {
    /**
     * May be null; a null context just leaves proactive search off.
     */
    private Context context;

    public DralefenLensControllerFactoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public DralefenBaseLensController create(
            String lensId,
            DralefenSessionInternal session,
            DetectorFactory detectorFactory,
            DralefenLocalDetectionResultsManager resultsManager,
            LocalDetectorNotificationController localDetectorNotificationController,
            int cameraPreviewSize_w,
            int cameraPreviewSize_h,
            int cameraPreviewDisplayOrientation,
            DralefenTrackingAnimationDelegate trackingDelegate,
            HashMap<String, Object> options) throws DralefenInvalidLensException
    {
        // check against our SDK's config lenses
        if (!session.getConfigHelper().isValidLensId(lensId)) {
            throw new DralefenInvalidLensException();
        }

        // check against stuff the DralefenModeUtil thinks is valid
        if (!DralefenModeUtil.isValidLens(lensId)) {
            throw new DralefenInvalidLensException();
        }

        // Reached only by ids that passed both checks; the delegate receives height before width,
        // then the display orientation.
        if (trackingDelegate != null) {
            trackingDelegate.setCameraPreviewDimensions(cameraPreviewSize_h, cameraPreviewSize_w, cameraPreviewDisplayOrientation); // provide the delegate the camera preview dimensions
        }

        switch (lensId) {
            case "dralefen.3D":
                // 3D gets DralefenLensController, which is created without the tracking flag used
                // below.
                return new DralefenLensController(lensId, session, detectorFactory, resultsManager,
                        localDetectorNotificationController,
                        cameraPreviewSize_w, cameraPreviewSize_h,
                        cameraPreviewDisplayOrientation,
                        trackingDelegate,
                        options);
            case "dralefen.2D":
                return new DralefenContinuousLensController(
                        lensId, session, detectorFactory, resultsManager,
                        localDetectorNotificationController,
                        cameraPreviewSize_w, cameraPreviewSize_h,
                        cameraPreviewDisplayOrientation,
                        trackingDelegate,
                        // 2D starts in manual mode
                        false,
                        options);
            // The braces give this case its own scope, because all case labels in a switch share
            // one block and the 1D case declares a local with the same name.
            case "dralefen.universal": {
                // universal starts in manual mode unless proactive search is enabled in the labs preferences
                boolean continuousSearchMode =
                        context != null &&
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("DralefenLabsProactiveSearchEnabled", false);

                // Example: with a non-null context and the preference stored as true,
                // continuousSearchMode is true and the controller starts in tracking mode; a
                // missing key reads as false.
                return new DralefenContinuousLensController(
                        lensId, session, detectorFactory, resultsManager,
                        localDetectorNotificationController,
                        cameraPreviewSize_w, cameraPreviewSize_h,
                        cameraPreviewDisplayOrientation,
                        trackingDelegate,
                        continuousSearchMode,
                        options);
            }
            // The preference is read on every create call, so changing it affects only controllers
            // created afterwards.
            case "dralefen.1D":
                // 1D starts in manual mode unless proactive search is enabled in the labs preferences
                boolean continuousSearchMode =
                        context != null &&
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getBoolean("DralefenLabsProactiveSearchEnabled", false);

                return new DralefenContinuousLensController(
                        lensId, session, detectorFactory, resultsManager,
                        localDetectorNotificationController,
                        cameraPreviewSize_w, cameraPreviewSize_h,
                        cameraPreviewDisplayOrientation,
                        trackingDelegate,
                        continuousSearchMode,
                        options);
            default:
                // a lens id that is valid in the config but not handled in this switch statement
                throw new DralefenInvalidLensException();
        }
    }
}
