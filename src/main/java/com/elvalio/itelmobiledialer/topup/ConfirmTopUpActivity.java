/*
 * Shows the chosen top-up for a last check and records the outcome once the top-up result
 * broadcast arrives. onCreate reads the mobile number and the country, operator and service
 * positions from the launching intent, then fills the summary views from the shared TopUpSession,
 * whose countryList, operatorInfo and amountInfo must already be loaded or onCreate fails on a
 * null. The result receiver is registered only between onResume and onPause, while the dial-pad
 * receiver lives from onCreate to onDestroy. On a result it saves a TopUpRecord to TopUpDatabase,
 * returns RESULT_OK and closes.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.Date;

import database.TopUpDatabase;
import history.TopUpRecord;

public class ConfirmTopUpActivity extends BaseActivity {
    Handler handler = null;
    String mobileNumber = null;
    int operatorIndex = 0;
    /**
     * Shared session fetched in onCreate; the result receiver later reads topUpResult, amountInfo
     * and operatorInfo from it.
     */
    TopUpSession topUpSession = null;
    private TextView mobileNumberView = null;
    private TextView topUpAmountView = null;
    private TextView countryView = null;
    private TextView operatorView = null;
    private TextView serviceTypeView = null;
    private TextView costView = null;
    private int countryIndex = 0;
    private int serviceIndex = 0;
    private BroadcastReceiver topUpResultReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The shared progress dialog is dismissed before the action is checked, so it closes
            // for every intent this receiver gets.
            TopUpSession.progressDialog.dismiss();
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {
                Toast.makeText(ConfirmTopUpActivity.this, ConfirmTopUpActivity.this.topUpSession.topUpResult.message, Toast.LENGTH_LONG).show();
                TopUpRecord record = new TopUpRecord();
                // id and status arrive as strings; Integer.parseInt throws NumberFormatException
                // unless each is a plain decimal integer, and then no record is inserted.
                record.id = Integer.parseInt(ConfirmTopUpActivity.this.topUpSession.topUpResult.id);
                record.mobileNumber = ConfirmTopUpActivity.this.mobileNumber;
                // Value and currency go into one string, e.g. amount 10 with currency USD is
                // stored as "10 USD".
                record.amount = ConfirmTopUpActivity.this.topUpSession.amountInfo.amount + " " + ConfirmTopUpActivity.this.topUpSession.operatorInfo.currency;
                record.status = Integer.parseInt(ConfirmTopUpActivity.this.topUpSession.topUpResult.status);
                // Time of receipt in milliseconds since the epoch, not a time sent by the server.
                record.time = new Date().getTime();
                TopUpDatabase.getInstance(ConfirmTopUpActivity.this).insert(record);
                // MobileTopUpActivity finishes itself when request 12322 returns
                // it, so both screens close.
                ConfirmTopUpActivity.this.setResult(Activity.RESULT_OK);
                ConfirmTopUpActivity.this.finish();
            }
        }
    };
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        ActivityUtil.prepareActivity(this);
        setContentView(R.layout.mtu_confirm);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.title_topup));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        BrandingManager.getInstance(this).loadBackground(this, (ImageView) findViewById(R.id.background_image_view));
        // A missing index extra falls back to 0, the first entry. The key "opeartor_index" is read
        // exactly as MobileTopUpActivity writes it, so both must stay the same.
        this.mobileNumber = getIntent().getStringExtra("mobile");
        this.countryIndex = getIntent().getIntExtra("country_index", 0);
        this.operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        this.serviceIndex = getIntent().getIntExtra("service_index", 0);
        // Goes through LocalBroadcastManager, so only broadcasts sent with that manager inside
        // this app reach the dial-pad receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        this.topUpSession = TopUpSession.getInstance(this);
        this.mobileNumberView = (TextView) findViewById(R.id.mobile_number);
        this.topUpAmountView = (TextView) findViewById(R.id.topup_amount);
        this.countryView = (TextView) findViewById(R.id.country);
        this.operatorView = (TextView) findViewById(R.id.operator);
        this.serviceTypeView = (TextView) findViewById(R.id.service_type);
        this.costView = (TextView) findViewById(R.id.cost);
        ((Button) findViewById(R.id.back_button)).setOnClickListener(new BackButtonListener(this));
        ((Button) findViewById(R.id.confirm_button)).setOnClickListener(new ConfirmTopUpClickListener(this));
        this.mobileNumberView.setText(this.mobileNumber);
        this.topUpAmountView.setText(this.topUpSession.amountInfo.amount + " " + this.topUpSession.operatorInfo.currency);
        // countryIndex is a spinner position; it matches countryList.items only because
        // MobileTopUpActivity sorts that list in place before filling its spinner.
        this.countryView.setText(this.topUpSession.countryList.items.get(this.countryIndex).getName());
        this.operatorView.setText(this.topUpSession.operatorInfo.operators.get(this.operatorIndex).getName());
        // services is parallel to operators: the outer list is picked with the operator position,
        // the inner one with the service position.
        this.serviceTypeView.setText(this.topUpSession.operatorInfo.services.get(this.operatorIndex).get(this.serviceIndex).getName());
        // Appends to whatever text the layout gives the view, e.g. a label "Cost:" with cost 5 and
        // costCurrency EUR reads "Cost: 5 EUR".
        this.costView.setText(this.costView.getText() + " " + this.topUpSession.amountInfo.cost + " " + this.topUpSession.amountInfo.costCurrency);
    }

    @Override
    protected final void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        // Pairs with onResume, so no top-up result is handled while this screen is paused.
        unregisterReceiver(this.topUpResultReceiver);
        super.onPause();
    }

    @Override
    protected final void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
        // Registered on the context rather than LocalBroadcastManager; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        ContextCompat.registerReceiver(this, this.topUpResultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /** A call started from the dial pad closes this screen. */
    final class DialpadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only dial-pad intents that carry the "startcall" extra close the screen; others are
            // ignored.
            if (intent.hasExtra("startcall")) {
                finish();
            }
        }
    }
}
