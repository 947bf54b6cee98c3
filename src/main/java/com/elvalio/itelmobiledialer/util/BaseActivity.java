/*
 * Shared base for the app's activities: each instance applies the saved language, listens for a
 * local exit broadcast and may start a mandatory update check. The exit receiver is registered in
 * onCreate and removed in onDestroy, so one broadcast finishes every BaseActivity subclass still
 * alive.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.Locale;

import logging.Logger;

public class BaseActivity extends AppCompatActivity {
    /**
     * Finishes on a "splash_intent" local broadcast only when its extras carry an "exit" key;
     * other broadcasts on that action are ignored.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if ((extras != null) && (extras.containsKey("exit"))) {
                Logger.error("Got broadcast to exit app");
                BaseActivity.this.finish();
            }
        }
    };
    private SharedPreferences prefs;

    static {
        // Runs once when the class loads, before any subclass inflates layouts, so AppCompat can
        // load vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        try {
            Logger.error("Init Language is called");
            // The stored value is an index into R.array.country_array, default 0, and that entry
            // becomes the locale's language. An index past the array's end throws and is swallowed
            // below, leaving the current locale in place.
            int iso = this.prefs.getInt("language_iso_position", 0);
            Logger.error("iso: %s",iso);
            Resources resources = getBaseContext().getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale(getResources().getStringArray(R.array.country_array)[iso]);
            resources.updateConfiguration(configuration, displayMetrics);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(this.exitReceiver, new IntentFilter("splash_intent"));
        // Both conditions must hold; an available update alone starts no check here.
        if (ActivityUtil.isUpdateAvailable())
        {
            if (SIPProvider.getStunInfo().mandatoryAutoUpdate)
            {
                ActivityUtil.checkForUpdate(this, 0);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.exitReceiver);
    }
}
