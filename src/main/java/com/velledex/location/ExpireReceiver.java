/*
 * Turns an expiry alarm into a cancel request: the broadcast's extras, including the order id, are
 * copied onto a cancel-action intent that starts the geofence service in the foreground.
 */
package com.velledex.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class ExpireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, GeofenceService.class);
        i.putExtras(intent);
        i.setAction(GeofenceService.INTENT_ACTION_CANCEL_ORDER);
        ContextCompat.startForegroundService(context, i);
    }
}
