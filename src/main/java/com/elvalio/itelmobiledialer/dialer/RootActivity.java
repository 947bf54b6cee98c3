package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.Locale;

import intents.IntentBuilder;

/**
 * The launcher. It shows the splash, starts DialerService and hosts the dial pad, call log,
 * contacts and Settings as tabs; those screens reach it through getParent().
 */
public class RootActivity extends TabActivity {
    private static final String DIALER_INTENT = "com.elvalio.itelmobiledialer.dialerguiintent";

    private static final long SPLASH_TIME = 2000;
    private ImageView splashView;
    private ImageView registrationView;
    private TextView balanceView;

    /**
     * splash_intent: "showCredentialDialog" asks on the dial pad for credentials, "exit" closes.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            if (extras.containsKey("showCredentialDialog")) {
                switchToDialer();
                Activity dialPad = getCurrentActivity();
                if (dialPad != null) dialPad.showDialog(13);
            } else if (extras.containsKey("exit")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        splashView = findViewById(R.id.splash);
        registrationView = findViewById(R.id.registration_image);
        balanceView = findViewById(R.id.balance_title);
        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // the tabs' labels in the saved language, as BaseActivity sets it for the screens
        Configuration configuration = getResources().getConfiguration();
        configuration.locale = new Locale(getResources().getStringArray(R.array.country_array)[prefs.getInt("language_iso_position", 0)]);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        BrandingManager.getInstance(this).loadSplash(this, splashView, prefs.getLong("image_checksum", 0),
                prefs.getBoolean("enable_customization", false));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
        Intent service = new Intent(this, DialerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }

        TabHost tabHost = getTabHost();
        addTab(tabHost, "dialer", R.string.tab_dialpad, ITelMobileDialerGUI.class);
        addTab(tabHost, "calllog", R.string.call_history, CallLogActivity.class);
        addTab(tabHost, "contacts", R.string.contacts, PhoneBookActivity.class);
        addTab(tabHost, "settings", R.string.title_settings, SettingsActivity.class);
        // The splash covers the tabs for a while.
        splashView.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashView.setVisibility(View.GONE);
            }
        }, SPLASH_TIME);
        showNotificationTarget(getIntent());
    }

    private void addTab(TabHost tabHost, String tag, int label, Class<? extends Activity> screen) {
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new Intent(this, screen)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showNotificationTarget(intent);
    }

    /**
     * A missed-call notification opens the call log; a chat notification ("hi") the SMS history.
     */
    private void showNotificationTarget(Intent intent) {
        if (intent.hasExtra("missed")) {
            getTabHost().setCurrentTabByTag("calllog");
        } else if (intent.hasExtra("hi")) {
            startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private void send(String action, String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(IntentBuilder.create(action, key, value));
    }

    public void setRegistrationState(boolean registered) {
        registrationView.setImageResource(registered ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
    }

    public void setBalanceTitle(String title) {
        balanceView.setText(title);
    }

    public String getOperatorName() {
        return SIPProvider.getStunInfo().operatorName;
    }

    /**
     * Asks the service for the rate of the typed number; it answers with "rate_duration".
     */
    public void onNumberChanged(String number) {
        send(DIALER_INTENT, "getrate", number);
    }

    /**
     * Rebuilds the service's connection, which picks up a new operator code or network.
     */
    public void retryConnection() {
        send(DIALER_INTENT, "restart_sip_provider", "");
    }

    /**
     * Stops the service and closes every open screen, then itself.
     */
    public void exitApplication() {
        stopService(new Intent(this, DialerService.class));
        send("splash_intent", "exit", "");
        finish();
    }

    public void switchToDialer() {
        getTabHost().setCurrentTabByTag("dialer");
    }

    /**
     * Back on the contacts tab returns to the dial pad.
     */
    public void handleBackPressed() {
        switchToDialer();
    }

    /**
     * Settings were saved or left: back to the dial pad, which the service's answers update.
     */
    public void refreshAfterSettings() {
        switchToDialer();
    }
}
