/*
 * Turns a lens id into a list of new detectors. It looks up the lens's LensSpec in the current
 * config and reads its local detector type strings: "1D" becomes a DralefenBarcodeDetector and
 * "2D" becomes a DralefenImageMatchDetector backed by the shared CatalogSynchronizer. If any piece
 * of the config is missing, the result is an empty list.
 */
package it.dralefen.sdk.internal.lens;

import android.content.Context;
import android.text.TextUtils;

import it.dralefen.sdk.DralefenLensSettings;
import it.dralefen.sdk.internal.CatalogSynchronizer;
import it.dralefen.sdk.internal.config.Config;
import it.dralefen.sdk.internal.config.ConfigManager;
import it.dralefen.sdk.internal.config.LensSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DetectorFactory {
    private final static String DETECTOR_TYPE_1D = "1D";
    private final static String DETECTOR_TYPE_2D = "2D";

    private final Context context;
    private final ConfigManager configManager;
    private final CatalogSynchronizer catalogSynchronizer;

    public DetectorFactory(Context context, ConfigManager configManager,
                    CatalogSynchronizer catalogSynchronizer) {
        assert context != null;
        assert configManager != null;
        assert catalogSynchronizer != null;
        this.context = context;
        this.configManager = configManager;
        this.catalogSynchronizer = catalogSynchronizer;
    }

    public List<DralefenDetector> getDetectorsFromLensId(
            @Nullable DralefenLensSettings lensSettings,
            String lensId) {
        List<DralefenDetector> detectors = new ArrayList<>();

        // Each missing piece, from the manager down to the spec's detector list, ends in an empty
        // list rather than an exception, so callers can always iterate the result.
        if (configManager == null) return detectors;
        if (context == null) return detectors;
        if (TextUtils.isEmpty(lensId)) return detectors;

        Config config = configManager.getConfig();
        if (config == null) return detectors;

        Map<String, LensSpec> specsMap = config.getLensSpecs();
        if (specsMap == null) return detectors;

        LensSpec spec = specsMap.get(lensId);
        if (spec == null) return detectors;

        List<String> localDetectors = spec.getLocalDetectors();
        if (localDetectors == null) return detectors;

        // Each entry creates a new detector, so a spec listing "2D" twice yields two image match
        // detectors; null and unrecognized type strings are skipped.
        for (String detectorType : localDetectors) {
            if (detectorType == null) continue;
            switch (detectorType) {
                case (DETECTOR_TYPE_1D):
                    detectors.add(new DralefenBarcodeDetector(context, 0));
                    break;

                case (DETECTOR_TYPE_2D):
                    // Default settings are created on the first 2D entry and then reused, so every
                    // image match detector from one call shares the same settings object.
                    if (lensSettings == null) lensSettings = new DralefenLensSettings();
                    detectors.add(new DralefenImageMatchDetector(catalogSynchronizer, lensSettings));
                    break;

                default:
                    break;
            }
        }

        return detectors;
    }
}
