package it.dralefen.sdk.experimental;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.dralefen.sdk.Dralefen;
import it.dralefen.sdk.DralefenActivityMode;
import it.dralefen.sdk.DralefenFragmentCloseDelegate;
import it.dralefen.sdk.DralefenUIDelegate;
import it.dralefen.sdk.exception.initialization.DralefenNotOpenedException;
import it.dralefen.sdk.ui.DralefenActivity;
import it.dralefen.sdk.ui.DralefenFragment;
import it.dralefen.sdk.ui.DralefenUIParams;

import java.util.HashMap;

/** Helper class for Xamarin UI
 * <p>This is an experimental class.</p>
 * @exclude
 * */
final public class DralefenXamarinUIHelper {

    /**
     * Callers check dralefen for null first, because isOpen is called on it directly.
     */
    private static void requireOpen(final Dralefen dralefen) throws DralefenNotOpenedException {
        if (!dralefen.isOpen()) {
            throw new DralefenNotOpenedException();
        }
    }

    /** Creates an Intent for DralefenActivity
     * @exclude
     * */
    public static Object createIntentForDralefenActivity(Context context, Dralefen dralefen, DralefenActivityMode mode, HashMap<String, Object> options) throws DralefenNotOpenedException {
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        if (dralefen == null) {
            throw new NullPointerException("dralefen is null");
        }
        if (mode == null) {
            throw new NullPointerException("mode is null");
        }

        requireOpen(dralefen);

        Intent intent = DralefenActivity.getIntent(context);

        // Mode and options travel as Intent extras for DralefenActivity to read back.
        Bundle extras = DralefenUIParams.get()
                .putMode(mode)
                .putOptions(options)
                .pack();

        intent.putExtras(extras);
        return intent;
    }

    /** Creates a Android Fragment for use in Xamarin
     * <p>This is an experimental method.</p>
     * @exclude
     * */
    public static Object createDralefenFragment(Dralefen dralefen,
                                             DralefenActivityMode mode,
                                             HashMap<String, Object> options,
                                             DralefenFragmentCloseDelegate closeDelegate,
                                             DralefenUIDelegate uiDelegate) throws DralefenNotOpenedException {
        if (dralefen == null) {
            throw new NullPointerException("dralefen is null");
        }
        if (mode == null) {
            throw new NullPointerException("mode is null");
        }

        requireOpen(dralefen);

        DralefenFragment fragment = DralefenFragment.newInstance();
        fragment.setDralefenFragmentCloseDelegate(closeDelegate);
        fragment.setUIDelegate(uiDelegate);

        Bundle extras = DralefenUIParams.get()
                .putMode(mode)
                .putOptions(options)
                .pack();

        fragment.setArguments(extras);
        return fragment;
    }
}
