/*
 * Boots MainActivity under Robolectric and checks what its lifecycle does: onCreate shows the boot
 * splash and stores the activity as the Dralefen and PayPal bridges' myContext. The window is
 * secure only while paused, a configuration change is rebroadcast with the new configuration, and
 * back on the root screen moves the task to the back instead of finishing.
 */
package com.velledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * True when the FLAG_SECURE bit is set in the window's layout flags.
     */
    private static boolean secure(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void onCreateShowsTheSplashAndHandsTheActivityToTheBridges() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(com.zoontek.rnbootsplash.R.id.bootsplash_layout_id));
        assertSame(activity, DralefenBridge.myContext);
        assertSame(activity, PaypalBridge.myContext);
        // Crashlytics starts from the app's own settings, so the catch blocks can report
        assertNotNull(FirebaseCrashlytics.getInstance());
    }

    @Test
    public void screenIsSecureOnlyWhilePaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(secure(controller.get()));
        // A secure window while paused keeps the screen out of screenshots and the recent-apps
        // thumbnail, and resume clears it again.
        controller.pause();
        assertTrue(secure(controller.get()));
        controller.resume();
        assertFalse(secure(controller.get()));
    }

    @Test
    public void configurationChangeIsBroadcastWithTheNewConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Intent> received = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
        // A copy of the current configuration, so orientation is the only thing that differs.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        // The broadcast is delivered through the main looper, so the looper is idled before
        // counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The new Configuration travels as the "newConfig" parcelable extra.
        Configuration sent = received.get(0).getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }

    @Test
    public void backOnTheRootScreenMovesTheTaskToTheBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the path taken when JS does not handle back; the activity must move its task
        // back and stay alive.
        activity.invokeDefaultOnBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
