/*
 * Collects a mobile number, country, operator, service type and amount for a top-up and then opens
 * ConfirmTopUpActivity. onCreate clears the shared TopUpSession on a background task, connects and
 * writes a country-list request to the session socket. Replies come back as broadcasts that
 * topUpActionReceiver turns into spinner contents or, for an amount reply with status "0", into
 * the launch of the confirm screen. enableOperatorSelection moves stepState from 0 to 1, locking
 * the country and swapping the next button for the continue button. The action receiver is
 * registered only between onResume and onPause, so replies sent while the screen is paused are not
 * handled here.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactNumberPicker;
import com.elvalio.mobiledialer.call_world_43883.R;

import logging.Logger;
import request.NextButtonListener;
import common.ProtocolMessage;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MobileTopUpActivity extends BaseActivity {
    int selectedIndex;
    EditText topUpAmountInput = null;
    EditText mobileNumberInput = null;
    Spinner countrySpinner = null;
    Spinner operatorSpinner = null;
    Spinner serviceTypeSpinner = null;
    TopUpSession topUpSession = null;
    Handler handler = null;
    /**
     * 0 while the country is being chosen; enableOperatorSelection sets it to 1 once the country
     * is locked.
     */
    int stepState = 0;
    /**
     * One comparator shared by loadCountries and loadOperators, so both spinners are ordered the
     * same way.
     */
    Comparator<TopUpItem> listComparator = new EntryComparator();
    private Button nextButton = null;
    private Button continueButton = null;
    private BroadcastReceiver topUpActionReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Logger.debug("BroadcastReceived for action  :  %s", intent.getAction());
            // Any broadcast this receiver gets ends the current wait, so the progress dialog is
            // closed before the action is checked.
            TopUpSession.progressDialog.dismiss();
            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
                MobileTopUpActivity.loadCountries(MobileTopUpActivity.this);
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
                MobileTopUpActivity.loadOperators(MobileTopUpActivity.this);
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
                // Only status "0" moves on to the confirm screen; any other status shows
                // amountInfo.message and the user stays on this screen.
                if (MobileTopUpActivity.this.topUpSession.amountInfo.status.equals("0")) {
                    Intent confirmTopupIntent = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
                    // Every non-digit is removed first, e.g. "+00 880-17" becomes "0088017", and
                    // the check below turns it into "88017".
                    String mobileNumber = MobileTopUpActivity.this.mobileNumberInput.getText().toString().replaceAll("\\D", "");
                    // drop the international "00" prefix
                    if (mobileNumber.startsWith("00")) {
                        mobileNumber = mobileNumber.substring(2);
                    }
                    confirmTopupIntent.putExtra("mobile", mobileNumber);
                    // A spinner position is passed as is; it is a valid index into
                    // countryList.items because loadCountries sorted that list in place.
                    confirmTopupIntent.putExtra("country_index", MobileTopUpActivity.this.countrySpinner.getSelectedItemPosition());
                    // position of the selected operator in the unsorted operator list
                    int index = 0;
                    Iterator<TopUpItem> it = MobileTopUpActivity.this.topUpSession.operatorInfo.operators.iterator();
                    // Each test calls it.next(), so index counts the operators passed before the
                    // selected name. E.g. operators [B, A, C] with A selected: B fails and index
                    // becomes 1, A matches and the loop stops at 1. With no match index ends equal
                    // to the list size.
                    while (it.hasNext() && !it.next().getName().equals(MobileTopUpActivity.this.operatorSpinner.getSelectedItem().toString())) {
                        index++;
                    }
                    confirmTopupIntent.putExtra("opeartor_index", index);
                    // The service position needs no lookup because loadServiceTypes fills that
                    // spinner in list order without sorting.
                    confirmTopupIntent.putExtra("service_index", MobileTopUpActivity.this.serviceTypeSpinner.getSelectedItemPosition());
                    // Request code 12322 is checked in onActivityResult.
                    MobileTopUpActivity.this.startActivityForResult(confirmTopupIntent, 12322);
                    return;
                }
                Toast.makeText(MobileTopUpActivity.this, MobileTopUpActivity.this.topUpSession.amountInfo.message, Toast.LENGTH_LONG).show();
            } else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
                Logger.info("Login failed");
                // The toast uses the application context, and the activity is finished on the next
                // line.
                Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
                MobileTopUpActivity.this.finish();
            }
        }
    };
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver();

    /**
     * With no country list yet, which is the case until the country-list broadcast has filled it,
     * only a toast is shown and stepState stays 0. Otherwise the country spinner is disabled, the
     * step moves to 1 and focus goes to the operator spinner.
     */
    public static void enableOperatorSelection(MobileTopUpActivity activity) {
        TopUpItemList topUpItemList = activity.topUpSession.countryList;
        if (topUpItemList == null || topUpItemList.items.size() == 0) {
            Toast.makeText(activity, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.stepState = 1;
        activity.operatorSpinner.requestFocus();
        activity.nextButton.setVisibility(View.GONE);
        activity.continueButton.setVisibility(View.VISIBLE);
        activity.countrySpinner.setEnabled(false);
    }

    /**
     * Finds the operator's position by name in the unsorted operators list, the same way
     * topUpActionReceiver does, then lists that operator's services from the parallel services
     * list in their stored order.
     */
    static void loadServiceTypes(MobileTopUpActivity mobileTopUpActivity, String operatorName) {
        Iterator<TopUpItem> it = mobileTopUpActivity.topUpSession.operatorInfo.operators.iterator();
        int operatorIndex = 0;
        while (it.hasNext() && !it.next().getName().equals(operatorName)) {
            operatorIndex++;
        }
        int lenSerives = mobileTopUpActivity.topUpSession.operatorInfo.services.get(operatorIndex).size();
        String[] serviceNames = new String[lenSerives];
        for (int i = 0; i < lenSerives; i++) {
            serviceNames[i] = mobileTopUpActivity.topUpSession.operatorInfo.services.get(operatorIndex).get(i).getName();
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mobileTopUpActivity, R.layout.simple_spinner_item, serviceNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mobileTopUpActivity.serviceTypeSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Sorts a copy of the operators, so operatorInfo.operators keeps its received order; the name
     * lookups and the services list index into that order.
     */
    static void loadOperators(MobileTopUpActivity activity) {
        int lenOperators = activity.topUpSession.operatorInfo.operators.size();
        String[] operatorNames = new String[lenOperators];
        List<TopUpItem> list = new ArrayList<>();
        list.addAll(activity.topUpSession.operatorInfo.operators);
        // Sorting the copy affects only the spinner order.
        Collections.sort(list, activity.listComparator);
        for (int i = 0; i < lenOperators; i++) {
            operatorNames[i] = list.get(i).getName();
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, operatorNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.operatorSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Unlike loadOperators, this sorts countryList.items itself, so spinner positions equal list
     * indexes; ConfirmTopUpActivity relies on that when it reads country_index.
     */
    static void loadCountries(MobileTopUpActivity activity) {
        int lenCountries = activity.topUpSession.countryList.items.size();
        String[] countryNames = new String[lenCountries];
        Collections.sort(activity.topUpSession.countryList.items, activity.listComparator);
        for (int i = 0; i < lenCountries; i++) {
            countryNames[i] = activity.topUpSession.countryList.items.get(i).getName();
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, countryNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.countrySpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepareActivity(this);
        setContentView(R.layout.mtu_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getString(R.string.title_topup));
            ab.setDisplayHomeAsUpEnabled(true);
        }
        this.handler = new Handler();
        this.topUpAmountInput = (EditText) findViewById(R.id.topup_amount);
        this.mobileNumberInput = (EditText) findViewById(R.id.mobile_number);
        this.countrySpinner = (Spinner) findViewById(R.id.topup_country);
        this.operatorSpinner = (Spinner) findViewById(R.id.topup_operator);
        // Operator and country selections are handled by their listeners, which receive this
        // activity.
        this.operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));
        this.serviceTypeSpinner = (Spinner) findViewById(R.id.topup_service_type);
        this.continueButton = (Button) findViewById(R.id.button_continue);
        this.nextButton = (Button) findViewById(R.id.button_next);
        this.nextButton.setVisibility(View.VISIBLE);
        this.nextButton.setOnClickListener(new NextButtonListener(this));
        this.countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        this.continueButton.setOnClickListener(new ContinueButtonListener(this));
        ((Button) findViewById(R.id.button_back)).setOnClickListener(new MobileTopUpBackListener(this));
        ((ImageButton) findViewById(R.id.button_phonebook)).setOnClickListener(new PhonebookButtonListener(this));
        // Dial-pad intents come through LocalBroadcastManager and stay registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // The session must be fetched before the background task runs, since doInBackground reads
        // this field.
        this.topUpSession = TopUpSession.getInstance(this);
        new AsyncTask() {
            @Override
            protected final void onPreExecute() {
                // onPreExecute runs on the UI thread; the previous dialog is closed so only the
                // new one shows, and cancelling it calls TopUpCancelListener.
                TopUpSession.progressDialog.dismiss();
                TopUpSession.progressDialog = ProgressDialog.show(MobileTopUpActivity.this, "", getString(R.string.please_wait), false, true, new TopUpCancelListener(MobileTopUpActivity.this));
                TopUpSession.progressDialog.setCancelable(true);
            }

            @Override
            protected final Object doInBackground(Object[] objects) {
                // After reset the four result fields are cleared, so data from an earlier top-up
                // is never read; countryList stays null until the country-list broadcast, which
                // enableOperatorSelection checks.
                MobileTopUpActivity.this.topUpSession.reset();
                TopUpSession topUpSession = MobileTopUpActivity.this.topUpSession;
                topUpSession.countryList = null;
                topUpSession.operatorInfo = null;
                topUpSession.amountInfo = null;
                topUpSession.topUpResult = null;
                // connect() runs on the worker thread because it does network I/O; when it returns
                // false the else branch ends the screen.
                if (MobileTopUpActivity.this.topUpSession.connect()) {
                    Socket topUpSocket = MobileTopUpActivity.this.topUpSession.getSocket();
                    Logger.info("sendTopupCountryListRequest ");
                    ProtocolMessage protocolMessage = new ProtocolMessage(266);
                    protocolMessage.init();
                    protocolMessage.addString(769, TopUpSession.userOrSipId);
                    try {
                        // The message is built and packed once for the log and again for the
                        // write.
                        Logger.info(new String(ProtocolMessage.pack(protocolMessage.build())));
                        // No reply is read here; the countries reach the spinner only through the
                        // TOP_UP_COUNTRY_LIST broadcast.
                        topUpSocket.getOutputStream().write(ProtocolMessage.pack(protocolMessage.build()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.error("while writing socket closed!!");
                        // As when the connection fails: no country list will come.
                        TopUpSession.progressDialog.dismiss();
                        // A Toast cannot be shown from the worker thread, so it is posted to the
                        // handler created on the UI thread in onCreate.
                        MobileTopUpActivity.this.handler.post(new MobileTopUpNotConnectedToast(MobileTopUpActivity.this));
                        MobileTopUpActivity.this.finish();
                    }
                } else {
                    TopUpSession.progressDialog.dismiss();
                    // Same ending as a failed write: close the dialog, toast on the UI thread and
                    // finish.
                    MobileTopUpActivity.this.handler.post(new MobileTopUpNotConnectedToast(MobileTopUpActivity.this));
                    MobileTopUpActivity.this.finish();
                }
                return null;
            }
        }.execute(new String[]{""});
    }

    /**
     * Only checks that both fields are non-empty, mobile number first; with both empty, only the
     * mobile-number message appears.
     */
    public final boolean validateInput() {
        int errorResourceID;
        if (this.mobileNumberInput.getText().toString().equals("")) {
            errorResourceID = R.string.please_entery_mobile_number;
        } else if (this.topUpAmountInput.getText().toString().equals("")) {
            errorResourceID = R.string.please_enter_topup_amount;
        } else {
            return true;
        }
        Toast.makeText(this, errorResourceID, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 12321 returns a contact URI in data, which ContactNumberPicker turns into a
        // number; a null number leaves the field unchanged and shows a toast.
        if (requestCode == 12321 && resultCode == Activity.RESULT_OK) {
            String selectedNumber = ContactNumberPicker.getInstance().getPhoneNumber(getApplicationContext(), data.getData());
            if (selectedNumber != null) {
                this.mobileNumberInput.setText(selectedNumber);
            } else {
                Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 12322 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public final void onBackPressed() {
        // The static progress dialog is closed first so it does not stay on screen after this
        // activity leaves.
        TopUpSession.progressDialog.dismiss();
        super.onBackPressed();
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        new AlertDialog.Builder(this);
        throw null;
    }

    @Override
    protected final void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        // Pairs with onResume; unregistering here is what stops replies from reaching this screen
        // while it is paused.
        unregisterReceiver(this.topUpActionReceiver);
        super.onPause();
    }

    @Override
    protected final void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
        // Registered on the context, not LocalBroadcastManager; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out.
        ContextCompat.registerReceiver(this, this.topUpActionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /** Orders countries and operators by name, ignoring case. */
    static final class EntryComparator implements Comparator<TopUpItem> {
        @Override
        public int compare(TopUpItem a, TopUpItem b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    /** A call started from the dial pad closes this screen. */
    final class DialpadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only dial-pad intents carrying the "startcall" extra close the screen.
            if (intent.hasExtra("startcall")) {
                finish();
            }
        }
    }
}
