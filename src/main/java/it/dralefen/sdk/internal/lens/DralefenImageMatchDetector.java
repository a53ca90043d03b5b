/*
 * Finds catalog images in camera frames using a DralefenMatcher built from the catalog files the
 * CatalogSynchronizer reports. The matcher is created on the first frame after any sync ends and
 * is discarded whenever a sync is in progress, so each finished sync leads to a rebuild from the
 * current catalog paths. A match is kept only when its score reaches the lens settings' 2D
 * threshold and it carries metadata.
 */
package it.dralefen.sdk.internal.lens;

import android.text.TextUtils;

import it.dralefen.sdk.DralefenLensSettings;
import it.dralefen.sdk.internal.CatalogSynchronizer;
import it.dralefen.sdk.internal.ImageMatch;
import it.dralefen.sdk.internal.DralefenMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * This component uses DralefenMatcher (image matching lib) in order to process frame data for
 * recognizable images.
 */
public class DralefenImageMatchDetector implements DralefenDetector {
    private final CatalogSynchronizer catalogSynchronizer;
    private final DralefenLensSettings lensSettings;

    private DralefenMatcher dralefenMatcher;

    DralefenImageMatchDetector(CatalogSynchronizer catalogSynchronizer,
                            DralefenLensSettings lensSettings) {
        assert catalogSynchronizer != null;
        this.catalogSynchronizer = catalogSynchronizer;
        this.lensSettings = lensSettings;
    }

    /**
     * Returns false when there are no catalogs; otherwise merges the features of each non-empty
     * path, skipping any that throw, then initializes the matcher even if no catalog merged.
     */
    private boolean loadMatcher() {
        List<String> catalogs = catalogSynchronizer.getCatalogPaths();
        if (catalogs == null || catalogs.isEmpty()) return false;

        dralefenMatcher = new DralefenMatcher();

        for (String path : catalogs) {
            if (TextUtils.isEmpty(path)) continue;

            try {
                if (dralefenMatcher != null) dralefenMatcher.merge_features(path);
                else break;
            } catch (Exception ex) {
                // skip catalogs that fail to merge
            }
        }

        if (dralefenMatcher != null) {
            dralefenMatcher.initialize();
            return true;
        }
        return false;
    }

    @Override
    public List<DetectorResult> getDetectorResultsFromFrameData(byte[] frameData, int width, int height) {
        List<DetectorResult> results = new ArrayList<>();

        // While a sync is running, frames yield an empty list, and the old matcher is reset and
        // dropped.
        if (catalogSynchronizer.isSyncing()) {
            if (dralefenMatcher != null) {
                dralefenMatcher.reset();
                dralefenMatcher = null;
            }
        } else {
            if (dralefenMatcher == null && !loadMatcher()) return results;
            if (dralefenMatcher == null) return results;

            ImageMatch[] matches = dralefenMatcher.match(width, height, frameData);

            if (matches != null && matches.length > 0) {
                for (ImageMatch match : matches) {
                    if (match == null) continue;

                    // Example: with a threshold of 0.5, matches scoring 0.5 and 0.7 pass and one
                    // scoring 0.4 is dropped; a passing match with empty metadata is dropped too.
                    if (match.match_score >= lensSettings.getDetectionThreshold2d() &&
                            !TextUtils.isEmpty(match.meta_data)) {
                        results.add(new ImageMatchDetectorResult(match.meta_data, match.corners));
                    }
                }
            }
        }

        return results;
    }

    @Override
    public void release() {
        // The next frame after release rebuilds the matcher from the catalogs.
        dralefenMatcher = null;
    }
}
