/*
 * Stand-in for the visual-search SDK's public API (not served by a registry): only the members the
 * app calls. One shared instance; open needs a non-empty SDK key; a session can be created only
 * after a successful open, and its searches answer from catalog.json (items keyed by workflow id).
 */
package it.dralefen.sdk;

import android.content.Context;

import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.initialization.DralefenMissingGDPRComplianceException;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;

public final class Dralefen {
    private static Dralefen instance;
    private final DralefenTheme theme = new DralefenTheme();
    private boolean opened;

    private Dralefen() {
    }

    public static synchronized Dralefen getInstance(Context context) {
        if (instance == null) {
            instance = new Dralefen();
        }
        return instance;
    }

    public void open(String sdkKey, String appKey, String appSecret, DralefenCompletionHandler handler) {
        if (sdkKey == null || sdkKey.isEmpty()) {
            handler.onCompletion(new DralefenError("Missing SDK key"));
            return;
        }
        opened = true;
        handler.onCompletion(null);
    }

    public DralefenSession createSession() throws DralefenMissingGDPRComplianceException, DralefenNotOpenedException {
        checkOpened();
        return new DralefenSession();
    }

    public DralefenTheme getTheme() throws DralefenNotOpenedException {
        checkOpened();
        return theme;
    }

    private void checkOpened() throws DralefenNotOpenedException {
        if (!opened) {
            throw new DralefenNotOpenedException();
        }
    }
}
