/*
 * Shows the confirmation page for a pending transfer. It fills its text views from
 * MoneyTransferActivity's static transferRequest and transferSummary and from the connection's
 * bank currency, and hides the notification number and SMS cost rows when no notification number
 * was given. The confirm button goes to ShowPasswordDialogListener and the back button to
 * BackButtonListener, and the password dialog built here sends its OK button to
 * ConfirmPasswordListener. SendTransferTask sends a transfer request over the connection's socket
 * when connected, and otherwise reports the closed connection back on the UI thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.net.Socket;

import protocol.RequestMessageBuilder;

public class MoneyTransferConfirmationFragment extends Fragment {
    private TextView countryName, moneyTransferMessage, transactionType, accountType, transactionNumber, amount, totalCost, smsCost, notificationNumber;
    private LinearLayout notificationNumberHolder, smsCostHolder;
    private AlertDialog.Builder dialogBuilder;
    Handler handler;
    Dialog passwordDialog;
    TextView errorMessage;
    public static ProgressDialog progressDialog;
    EditText confirmationPassword;
    private TextView amountLabel;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);

        // A Handler made with no arguments binds to the current thread's Looper. onCreateView runs
        // on the main thread, so anything posted to it from SendTransferTask's background work
        // runs on the UI thread.
        handler = new Handler();
        countryName = view.findViewById(R.id.country_name);
        moneyTransferMessage = view.findViewById(R.id.money_transfer_confirmation_message_holder);

        transactionType = view.findViewById(R.id.transaction_type);
        accountType = view.findViewById(R.id.account_type);
        transactionNumber = view.findViewById(R.id.transaction_number);
        amount = view.findViewById(R.id.amount);
        totalCost = view.findViewById(R.id.total_cost);
        smsCost = view.findViewById(R.id.sms_cost);
        smsCostHolder = view.findViewById(R.id.sms_cost_holder);
        notificationNumber = view.findViewById(R.id.notification_number);
        notificationNumberHolder = view.findViewById(R.id.notification_number_holder);

        Button confirmButton = view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ShowPasswordDialogListener(this));

        Button backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));

        // The password dialog is built once per view creation and reused on every confirm tap.
        // errorMessage and confirmationPassword are looked up in the dialog's content, not in the
        // page view.
        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);
        errorMessage = passwordDialog.findViewById(R.id.error_message_holder);
        confirmationPassword = passwordDialog.findViewById(R.id.confirmation_password);
        Button ok_button = passwordDialog.findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new ConfirmPasswordListener(this));

        amountLabel = view.findViewById(R.id.amount_label);

        // Every value here is read from static fields on MoneyTransferActivity, so
        // transferRequest, transferSummary and connection must be set before this view is created.
        transactionType.setText(MoneyTransferActivity.transferRequest.transactionType);
        accountType.setText(MoneyTransferActivity.transferRequest.accountType);
        transactionNumber.setText(MoneyTransferActivity.transferRequest.transactionNumber);
        amount.setText(MoneyTransferActivity.transferRequest.amount);
        totalCost.setText(MoneyTransferActivity.transferSummary.totalCost);

        // A notification number of length 0 hides both the notification row and the SMS cost row.
        // It must not be null, or length() throws.
        if (MoneyTransferActivity.transferRequest.notificationNumber.length() > 0) {
            notificationNumber.setText(MoneyTransferActivity.transferRequest.notificationNumber);
            smsCost.setText(MoneyTransferActivity.transferSummary.smsCost);
        } else {
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }

        moneyTransferMessage.setText(MoneyTransferActivity.transferSummary.confirmationMessage);

        // The request's serviceTypeId is matched against the country ids, so it doubles as the
        // country code.
        String countryId = MoneyTransferActivity.transferRequest.serviceTypeId;
        String result = "";

        // Look up the name of the country whose code matches the request
        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); i++) {
            // Compares as strings, whatever type getId returns. The first match wins, and with
            // no match the country name is left blank.
            if (("" + ((MoneyTransferActivity) getActivity()).countries.get(i).getId()).equals(countryId)) {
                result = ((MoneyTransferActivity) getActivity()).countries.get(i).getName();
                break;
            }
        }
        countryName.setText(result);

        // For example, if the amount string is "Amount" and the bank currency is "XAF", the label
        // reads "Amount (XAF)".
        amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.connection.bankData.currency));

        return view;
    }

    final class SendTransferTask extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps a reference to the enclosing fragment that created the task.
         */
        final MoneyTransferConfirmationFragment fragment = MoneyTransferConfirmationFragment.this;

        @Override
        protected final Void doInBackground(Void... params) {
            // The socket is only fetched and written after the connection reports connected.
            if (MoneyTransferActivity.connection.isConnected()) {
                Socket socket = MoneyTransferActivity.connection.getSocket();
                // The request combines the session user and password, the protocol session id and
                // the request's service type, transaction type, account type, transaction number,
                // amount and notification number, in that order.
                MoneyTransferProtocol.send(socket,
                        RequestMessageBuilder.buildTransferRequest(MoneyTransferSession.user, MoneyTransferSession.password, MoneyTransferProtocol.sessionId, MoneyTransferActivity.transferRequest.serviceTypeId,
                                MoneyTransferActivity.transferRequest.transactionType, MoneyTransferActivity.transferRequest.accountType,
                                MoneyTransferActivity.transferRequest.transactionNumber, MoneyTransferActivity.transferRequest.amount,
                                MoneyTransferActivity.transferRequest.notificationNumber));
            } else {
                MoneyTransferSession.progressDialog.dismiss();
                // The notifier is posted through the handler so that it runs on the UI thread. It
                // receives this task.
                handler.post(new ConnectionClosedNotifier(this));
            }
            // Nothing is returned, and this class does not override onPostExecute, so completion
            // has no callback here.
            return null;
        }
    }

    /**
     * The dialog cannot be cancelled, so it only closes through the positive button, whose
     * listener receives stay.
     */
    static void showMessageDialog(MoneyTransferConfirmationFragment fragment, final String message, final boolean stay) {
        // The builder is stored on the fragment and replaced on every call, so only the most
        // recent builder is kept.
        fragment.dialogBuilder = new AlertDialog.Builder(fragment.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogOkListener(fragment, stay));
        fragment.dialogBuilder.setCancelable(false);
        fragment.dialogBuilder.show();
    }
}
