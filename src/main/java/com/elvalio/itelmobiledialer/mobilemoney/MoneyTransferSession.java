/*
 * Keeps one shared connection for mobile money and reloads the account from preferences each time
 * it is fetched. Each server reply becomes shared fields plus a named broadcast: the login's
 * session id, the country list, bank data, amount summaries or status results. These fields are
 * filled before the broadcast goes out, so receivers can read them when the intent arrives.
 * Connection loss and failed writes run whichever Runnable the activity has set, and nothing runs
 * once it has cleared them.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.topup.TopUpItem;

import java.util.ArrayList;
import java.util.List;

import common.ProtocolMessage;
import protocol.ServerConnection;

import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferProtocol.*;

/**
 * The mobile-money connection (MoneyTransferActivity.connection) and the account it logs in with.
 * Its reader fills the fields each reply carries and sends the broadcast the fragments, or the
 * activity, wait for.
 */
public class MoneyTransferSession extends ServerConnection {
    /** The form's wait dialog. */
    public static ProgressDialog progressDialog;
    /** The history's wait dialog while statuses are checked. */
    public static ProgressDialog statusDialog;
    /**
     * Re-read from preferences on every getInstance call, so a changed login is picked up the next
     * time the activity opens.
     */
    public static String user;
    public static String password;
    private static MoneyTransferSession instance;

    public final BankData bankData = new BankData();
    public List<StatusResult> statusResults = new ArrayList<>();
    // told when the server closes the connection, when it fails, and when a request cannot be written
    Runnable closedListener;
    Runnable errorListener;
    Runnable sendFailedListener;

    /** The service types of the chosen country, the account types of each, and the currency. */
    public static class BankData {
        public ArrayList<String> serviceTypes = new ArrayList<>();
        public ArrayList<ArrayList<String>> accountTypes = new ArrayList<>();
        public String currency = "";
    }

    public static class StatusResult {
        public String transferId;
        public String status;
        public String message;
    }

    private MoneyTransferSession(Context context) {
        super(context);
    }

    /**
     * The first context given creates the session. Later calls return the same session and only
     * reload user and password, which become empty strings when the preferences lack them.
     */
    public static synchronized MoneyTransferSession getInstance(Context context) {
        if (instance == null) {
            instance = new MoneyTransferSession(context);
        }
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        user = prefs.getString("username", "");
        password = prefs.getString("password", "");
        return instance;
    }

    /**
     * Called by MoneyTransferProtocol.send after a failed write; the activity's listener posts its
     * message to the UI thread.
     */
    static void sendFailed() {
        tell(instance.sendFailedListener);
    }

    @Override
    protected void onLost(boolean closedByServer) {
        // The server closing the link picks closedListener; any other loss picks errorListener.
        tell(closedByServer ? closedListener : errorListener);
    }

    private static void tell(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }

    @Override
    protected void onReply(ProtocolMessage reply) {
        Intent intent;
        switch (reply.getType()) {
            case LOGIN:
                // A refused login sets no session id or country list and broadcasts
                // login_failed_action with the reply's result and message.
                if (reply.getInt(RESULT) != OK) {
                    intent = new Intent("login_failed_action");
                    break;
                }
                sessionId = reply.getString(SESSION);
                MoneyTransferActivity.countries = TopUpItem.list(reply, COUNTRY_ID, COUNTRY_NAME);
                // a login made for Submit goes on with its amount request, keeping the form's country
                broadcast(new Intent(MoneyTransferInputFragment.requestInProgress
                        ? "retry_amount_request_action" : "login_success_action"));
                // Returns early, so a successful login's broadcast carries no result or message
                // extras.
                return;
            case COUNTRIES:
                MoneyTransferActivity.countries = TopUpItem.list(reply, COUNTRY_ID, COUNTRY_NAME);
                intent = new Intent("counrty_list_action");
                break;
            case SERVICE_TYPES:
                ArrayList<String> serviceTypes = reply.getStrings(SERVICE_TYPE);
                ArrayList<ArrayList<String>> accountTypes = new ArrayList<>();
                // One empty list per service type, so accountTypes lines up index by index with
                // serviceTypes.
                for (int i = 0; i < serviceTypes.size(); i++) {
                    accountTypes.add(new ArrayList<String>());
                }
                List<Integer> owners = reply.getInts(ACCOUNT_SERVICE);
                List<String> names = reply.getStrings(ACCOUNT_TYPE);
                // Each ACCOUNT_SERVICE value is its service type's index. With service types [A,
                // B], owners [0, 1, 0] and names [x, y, z], A gets [x, z] and B gets [y].
                for (int i = 0; i < owners.size(); i++) {
                    accountTypes.get(owners.get(i)).add(names.get(i));
                }
                // The lists are replaced, not merged, so the previous country's types are dropped.
                bankData.serviceTypes = serviceTypes;
                bankData.accountTypes = accountTypes;
                bankData.currency = reply.getString(CURRENCY);
                intent = new Intent("bank_list_action");
                break;
            case AMOUNT_CHECK:
                MoneyTransferActivity.amountResponse.amount = reply.getString(AMOUNT);
                MoneyTransferActivity.amountResponse.charge = reply.getString(CHARGE);
                MoneyTransferActivity.amountResponse.total = reply.getString(TOTAL);
                // TOTAL fills both the amount response and the transfer summary's total cost.
                MoneyTransferActivity.transferSummary.totalCost = reply.getString(TOTAL);
                MoneyTransferActivity.transferSummary.smsCost = reply.getString(SMS_COST);
                MoneyTransferActivity.transferSummary.confirmationMessage = reply.getString(MESSAGE);
                intent = new Intent("amount_action");
                break;
            case TRANSFER:
                // Status stays a string here; the activity parses it as an int when storing the
                // transfer.
                intent = new Intent("transfer_action").putExtra("transactionid", reply.getString(TRANSACTION_ID))
                        .putExtra("status", reply.getString(STATUS));
                break;
            case TRANSFER_STATUS:
                List<StatusResult> results = new ArrayList<>();
                List<String> ids = reply.getStrings(TRANSACTION_ID);
                List<String> states = reply.getStrings(STATUS);
                List<String> messages = reply.getStrings(MESSAGE);
                // Ids, statuses and messages are paired by position, giving one StatusResult per
                // id.
                for (int i = 0; i < ids.size(); i++) {
                    StatusResult result = new StatusResult();
                    result.transferId = ids.get(i);
                    result.status = states.get(i);
                    result.message = messages.get(i);
                    results.add(result);
                }
                statusResults = results;
                intent = new Intent("check_status_action");
                break;
            // Replies of any other type are dropped and nothing is broadcast.
            default:
                return;
        }
        // Every broadcast built in the switch gets the reply's RESULT as "result" and MESSAGE as
        // "message", which the activity reads for amount_action.
        broadcast(intent.putExtra("result", reply.getInt(RESULT)).putExtra("message", reply.getString(MESSAGE)));
    }
}
