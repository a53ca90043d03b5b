/*
 * Deletes a user's server-side data off the main thread. doInBackground calls the network client's
 * deleteUser with the fingerprint, and onPostExecute turns the boolean into a completion callback:
 * null when true, an UNKNOWN DralefenError when false.
 */
package it.dralefen.sdk.internal;

import android.os.AsyncTask;

import it.dralefen.sdk.DralefenCompletionHandler;
import it.dralefen.sdk.exception.DralefenError;
import it.dralefen.sdk.exception.DralefenErrorType;

public class DralefenGDPRForgerUserTask extends AsyncTask<Void, Void, Boolean> {

    //region Attributes

    private final FingerprintNetworkClient client;
    private final String fingerprint;
    private final DralefenCompletionHandler listener;

    //endregion


    //region Constructors

    DralefenGDPRForgerUserTask(String fingerprint, FingerprintNetworkClient client, DralefenCompletionHandler listener) {
        assert fingerprint != null;
        assert client != null;
        this.fingerprint = fingerprint;
        this.client = client;
        this.listener = listener;
    }

    //endregion


    //region @Override

    @Override
    protected Boolean doInBackground(Void... params) {
        return client.deleteUser(fingerprint);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no listener the result is dropped. onPostExecute runs on the main thread, so the
        // listener is called there.
        if(listener != null) {
            if(result) {
                listener.onCompletion(null);
            } else {
                listener.onCompletion(new DralefenError(DralefenErrorType.UNKNOWN));
            }
        }
    }

    //endregion

}
