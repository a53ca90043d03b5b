/*
 * Turns the expiry alarm scheduled by GeofenceService into a cancel request by starting that
 * service in the foreground; any failure is recorded to Crashlytics rather than thrown from the
 * receiver.
 */
package com.galrotra.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ExpireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent cancelOrder = new Intent(context, GeofenceService.class);
            // Copies every extra, including the fence key under KEY_REQ_ID that the cancel path
            // matches against.
            cancelOrder.putExtras(intent);
            cancelOrder.setAction(GeofenceService.INTENT_ACTION_CANCEL_ORDER);
    
            ContextCompat.startForegroundService(context, cancelOrder);
        
        } catch (Exception e)  {
            FirebaseCrashlytics.getInstance().log("ExpireReceiver.java error [TCM-15557]");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
