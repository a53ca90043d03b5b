/*
 * Hosts the React Native app whose JS component is VelleDex, calling Dynatrace lifecycle callbacks
 * before each super call. onCreate hands this activity to DralefenBridge and PaypalBridge, and
 * PaypalBridge needs it before paypalInit runs. The window is marked secure while paused and
 * cleared on resume. Exceptions caught in these steps go to Crashlytics rather than being thrown.
 */
package com.velledex;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.dynatrace.android.callback.Callback;
import com.facebook.react.ReactActivity;
import com.foresee.sdk.ForeSee;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zoontek.rnbootsplash.RNBootSplash;

public class MainActivity extends ReactActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts the new Configuration as an extra under the action onConfigurationChanged,
        // for any receiver registered for it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    public void invokeDefaultOnBackPressed() {

        // ReactActivity calls this when JS does not handle back, and it moves the whole task to
        // the background instead of finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Callback.onCreate(this);
        // Passing null gives super no saved instance state, so after recreation the activity
        // starts without restored state.
        super.onCreate(null);
        try {
            RNBootSplash.init(R.drawable.bootsplash, this);
            DralefenBridge.setContext(this);
            PaypalBridge.setContext(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("mainActivity onCreate error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    @Override
    protected void onPause() {
        Callback.onPause(this);
        try {
            // Hide the screen content while the app is in the background
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("mainActivity onPause error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    @Override
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
        try {
            ForeSee.checkIfEligibleForSurvey();
            // The flag is cleared after the survey check in the same try, so if that check throws
            // the window stays secure until a later resume succeeds.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("mainActivity onResume error");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected String getMainComponentName() {
        // Must match the component name registered on the JS side.
        return "VelleDex";
    }

    @Override
    protected void onDestroy() {
		Callback.onDestroy(this);
		super.onDestroy();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		Callback.onPostCreate(this);
		super.onPostCreate(savedInstanceState);
	}

    @Override
    protected void onPostResume() {
		Callback.onPostResume(this);
		super.onPostResume();
	}

    @Override
    protected void onRestart() {
		Callback.onRestart(this);
		super.onRestart();
	}

    @Override
    protected void onStart() {
		Callback.onStart(this);
		super.onStart();
	}

    @Override
    protected void onStop() {
		Callback.onStop(this);
		super.onStop();
	}
}
