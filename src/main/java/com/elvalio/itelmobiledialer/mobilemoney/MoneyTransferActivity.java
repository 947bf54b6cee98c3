package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.topup.TopUpItem;
import com.elvalio.itelmobiledialer.util.ActivityUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;
import java.util.List;

import database.TopUpDatabase;
import protocol.RequestMessageBuilder;

/**
 * Mobile money: shows the history, the transfer form or its confirmation, one at a time, over the
 * connection they share. It logs in when it opens. Of the replies it handles three itself: a
 * failed login closes it, an accepted amount opens the confirmation, and a transfer's result is
 * stored in the history.
 */
public class MoneyTransferActivity extends BaseActivity {
    public static MoneyTransferSession connection;
    static final TransferRequest transferRequest = new TransferRequest();
    static final TransferSummary transferSummary = new TransferSummary();
    static final AmountResponse amountResponse = new AmountResponse();
    /** The countries the login answered, in the server's order. */
    static List<TopUpItem> countries = new ArrayList<>();
    /** Set while a confirmed transfer waits for its result. */
    public static boolean transactionInProgress;
    // the form's selections, kept while the confirmation is shown
    int countryPosition;
    int transactionTypePosition;
    int accountTypePosition;
    // the form as it was typed, kept while the confirmation is shown
    android.app.Fragment.SavedState inputState;
    /** The screen the form was opened from: "MoneyTransferReportFragment" or "MoneyTransferConfirmFragment". */
    String previousFragment = "";
    /** Empty: the history checks its pending transfers whenever it opens. */
    String cookie = "";
    Handler handler;
    private Fragment current;

    /** What the form sends; serviceTypeId holds the country id. */
    static final class TransferRequest {
        String serviceTypeId;
        String transactionType;
        String accountType;
        String transactionNumber;
        String amount;
        String notificationNumber;
    }

    static final class TransferSummary {
        String totalCost;
        String smsCost;
        String confirmationMessage;
    }

    static final class AmountResponse {
        String amount;
        String charge;
        String total;
    }

    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (intent.getAction().equals("login_failed_action")) {
                Toast.makeText(context, R.string.login_failed, Toast.LENGTH_LONG).show();
                finish();
            } else if (intent.getAction().equals("amount_action")) {
                MoneyTransferSession.progressDialog.dismiss();
                MoneyTransferInputFragment.requestInProgress = false;
                if (intent.getIntExtra("result", MoneyTransferProtocol.FAILED) == MoneyTransferProtocol.OK) {
                    inputState = getFragmentManager().saveFragmentInstanceState(current);
                    show(new MoneyTransferConfirmationFragment());
                } else {
                    showMessage(MoneyTransferActivity.this, message);
                }
            } else if (intent.getAction().equals("transfer_action")) {
                MoneyTransferConfirmationFragment.progressDialog.dismiss();
                transactionInProgress = false;
                TopUpDatabase.getInstance(context).insertTransfer(intent.getStringExtra("transactionid"),
                        transferRequest.transactionNumber, transferRequest.amount + " " + connection.bankData.currency,
                        Integer.parseInt(intent.getStringExtra("status")), System.currentTimeMillis());
                MoneyTransferConfirmationFragment.showMessageDialog((MoneyTransferConfirmationFragment) current, message, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.prepareActivity(this);
        setContentView(R.layout.money_transfer_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.title_money_transfer));
        }
        handler = new Handler();
        // a Submit left waiting by an earlier screen (its login refused or its connection lost) is over
        MoneyTransferInputFragment.requestInProgress = false;
        connection = MoneyTransferSession.getInstance(this);
        connection.errorListener = new ConnectionErrorListener(this);
        connection.closedListener = new ConnectionClosedListener(this);
        connection.sendFailedListener = new SendFailedListener(this);
        IntentFilter filter = new IntentFilter("login_failed_action");
        filter.addAction("amount_action");
        filter.addAction("transfer_action");
        ContextCompat.registerReceiver(this, replyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        show(new MoneyTransferLogFragment());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (!connection.connect()) {
                    return false;
                }
                MoneyTransferProtocol.login(connection.getSocket(), MoneyTransferSession.user, MoneyTransferSession.password);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                if (!connected) {
                    showMessage(MoneyTransferActivity.this, getString(R.string.not_connected_to_server));
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(replyReceiver);
        connection.close();
        // the session outlives this screen: it must not keep it
        connection.errorListener = connection.closedListener = connection.sendFailedListener = null;
        super.onDestroy();
    }

    void show(Fragment fragment) {
        current = fragment;
        getFragmentManager().beginTransaction().replace(R.id.money_transfer_container, fragment).commit();
    }

    /** Opens the form; previous says whether it starts afresh or comes back from the confirmation. */
    void showInput(String previous) {
        previousFragment = previous;
        MoneyTransferInputFragment input = new MoneyTransferInputFragment();
        input.setInitialSavedState("MoneyTransferConfirmFragment".equals(previous) ? inputState : null);
        show(input);
    }

    static void showMessage(MoneyTransferActivity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Asks the server for the status of these transfers; the history takes the answer. */
    public void checkStatus(String[] ids) {
        MoneyTransferSession.statusDialog = ProgressDialog.show(this, getString(R.string.getting_data),
                getString(R.string.please_wait), true, true);
        new TransferUpdateTask(this, ids).execute();
    }

    static final class TransferUpdateTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity;
        final String[] ids;

        TransferUpdateTask(MoneyTransferActivity activity, String[] ids) {
            this.activity = activity;
            this.ids = ids;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (connection.connect()) {
                MoneyTransferProtocol.send(connection.getSocket(), RequestMessageBuilder.buildStatusRequest(
                        MoneyTransferSession.user, MoneyTransferSession.password, MoneyTransferProtocol.sessionId, ids));
            } else {
                MoneyTransferSession.statusDialog.dismiss();
                activity.handler.post(new UpdateFailedToast(this));
            }
            return null;
        }
    }

    /** The connection failed: a message the user must acknowledge. */
    static final class ConnectionErrorListener implements Runnable {
        final MoneyTransferActivity activity;

        ConnectionErrorListener(MoneyTransferActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new ConnectionClosedRunnable(this));
        }
    }

    /** The server closed the connection. */
    static final class ConnectionClosedListener implements Runnable {
        final MoneyTransferActivity activity;

        ConnectionClosedListener(MoneyTransferActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new ConnectionClosedToast(this));
        }
    }

    /** A request could not be written. */
    static final class SendFailedListener implements Runnable {
        final MoneyTransferActivity activity;

        SendFailedListener(MoneyTransferActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.handler.post(new ConnectionClosedToastAlt(this));
        }
    }
}
