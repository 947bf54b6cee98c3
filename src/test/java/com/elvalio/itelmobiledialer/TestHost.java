package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import database.TopUpDatabase;

/**
 * The platform's part for tests: launches RootActivity and makes the child activities that
 * Robolectric's LocalActivityManager cannot.
 */
public final class TestHost {

    /** Launches RootActivity in a fresh process (see freshProcess), as the launcher does. */
    public static RootActivity launch() {
        freshProcess();
        return Robolectric.buildActivity(RootActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /**
     * A child of root, created, started and resumed: its parent is root and it is root's current
     * activity, as the tab host makes it.
     */
    public static <T extends Activity> T open(RootActivity root, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(root, type));
        Shadows.shadowOf(controller.get()).setParent(root);
        ((ShadowActivityGroup) Shadow.extract(root)).setCurrentActivity(controller.get());
        return controller.setup().get();
    }

    /** Collects the local broadcasts of one action; they arrive on idle(). */
    public static List<Intent> record(Context context, String action) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Sends a local broadcast with one extra and delivers it. */
    public static void send(Context context, String action, String key, String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra(key, value));
        idle();
    }

    /**
     * Forgets the app's singletons kept from an earlier test, which hold that test's Context, the
     * local bus with that test's receivers, and its registration flag, as a new process would.
     */
    public static void freshProcess() {
        for (Class<?> type : new Class<?>[]{BrandingManager.class, CallNotificationManager.class, TopUpDatabase.class, SIPProvider.class,
                LocalBroadcastManager.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        SIPProvider.registrationActive = false;
    }

    /** Runs the work posted to the main looper, local broadcasts included. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
