/*
 * Runs the money transfer screens end to end against the operator server provided by the
 * OperatorFixture rule: login, loading countries and transaction types, filling and checking the
 * form, confirming with a password, and the stored history. Some activity state is static,
 * including the country list, the in-progress flag, the connection and the session's progress
 * dialog, so setUp resets it and the teardown closes the connection. Results arrive
 * asynchronously, so each step is followed by waitFor polling a condition, most often which
 * fragment shown() finds in the container.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;
import operator.PaymentHandlers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static com.elvalio.itelmobiledialer.topup.TopUpTest.forget;
import static com.elvalio.itelmobiledialer.topup.TopUpTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Money transfers and their history against the operator stand-in, and the checks of the transfer form. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private MoneyTransferActivity activity;

    @Before
    public void setUp() throws Exception {
        forget(MoneyTransferSession.class);
        // newTransfer waits for exactly three countries, so the list must start empty in every
        // test.
        MoneyTransferActivity.countries = new ArrayList<>();
        MoneyTransferActivity.transactionInProgress = false;
        // an earlier test's wait dialog belongs to a window that is gone
        MoneyTransferSession.progressDialog = null;
    }

    /** As onDestroy does: the server's stop then ends no reader that would post into the next test. */
    @After
    public void closeConnection() {
        MoneyTransferActivity.connection.close();
    }

    private Fragment shown() {
        // Reads whichever fragment currently fills the container, or null before one is added.
        return activity.getFragmentManager().findFragmentById(R.id.money_transfer_container);
    }

    /** The activity logged in, and the form for a new transfer with Bangladesh's types loaded. */
    private MoneyTransferInputFragment newTransfer() throws InterruptedException {
        activity = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        // Three countries arrive from the server after login. Selecting the first, Bangladesh,
        // loads its two transaction types.
        waitFor(() -> MoneyTransferActivity.countries.size() == 3);
        activity.findViewById(R.id.new_money_transfer).performClick();
        waitFor(() -> shown() instanceof MoneyTransferInputFragment);
        MoneyTransferInputFragment form = (MoneyTransferInputFragment) shown();
        select((Spinner) form.getView().findViewById(R.id.country_name), 0);
        waitFor(() -> form.transactionTypes.size() == 2);
        return form;
    }

    private static String lastDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void transferFromLoginToStoredResult() throws Exception {
        MoneyTransferInputFragment form = newTransfer();
        // The space typed here is dropped before storing, as the stored number 01711000002 shows.
        form.transactionNumberInput.setText("01711 000002");
        form.amountInput.setText("5");
        form.getView().findViewById(R.id.submit_button).performClick();
        waitFor(() -> shown() instanceof MoneyTransferConfirmationFragment);
        MoneyTransferConfirmationFragment confirmation = (MoneyTransferConfirmationFragment) shown();
        assertEquals("Bangladesh", ((TextView) confirmation.getView().findViewById(R.id.country_name)).getText().toString());
        // With an amount of 5 typed, the confirmation shows a total of 5.10.
        assertEquals("5.10", ((TextView) confirmation.getView().findViewById(R.id.total_cost)).getText().toString());

        confirmation.getView().findViewById(R.id.confirm_button).performClick();
        EditText password = confirmation.passwordDialog.findViewById(R.id.confirmation_password);
        password.setText("wrong");
        // A wrong password shows an error in the confirmation and starts no transaction.
        confirmation.passwordDialog.findViewById(R.id.ok_button).performClick();
        assertEquals(activity.getString(R.string.password_is_not_correct), confirmation.errorMessage.getText().toString());
        assertFalse(MoneyTransferActivity.transactionInProgress);

        // The correct password starts the transaction. Waiting for the flag to clear makes sure
        // the result is stored before the database is read.
        password.setText(OperatorFixture.PASSWORD);
        confirmation.passwordDialog.findViewById(R.id.ok_button).performClick();
        waitFor(() -> !MoneyTransferActivity.transactionInProgress);
        try (Cursor row = TopUpDatabase.getInstance(activity).getTransfers()) {
            assertTrue(row.moveToFirst());
            assertEquals("01711000002", row.getString(row.getColumnIndex("number")));
            assertEquals("5 USD", row.getString(row.getColumnIndex("amount")));
            assertEquals(2, row.getInt(row.getColumnIndex("status")));
        }
        assertEquals("4.90", operator.server.balanceOf(OperatorFixture.USER));
        // Dismissing the result dialog moves on to the log fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown() instanceof MoneyTransferLogFragment);
    }

    @Test
    public void backFromTheConfirmationKeepsWhatWasTyped() throws Exception {
        MoneyTransferInputFragment form = newTransfer();
        form.transactionNumberInput.setText("01711000002");
        form.amountInput.setText("5");
        form.notificationNumberInput.setText("01711000003");
        select((Spinner) form.getView().findViewById(R.id.transaction_type), 1);
        form.getView().findViewById(R.id.submit_button).performClick();
        waitFor(() -> shown() instanceof MoneyTransferConfirmationFragment);
        shown().getView().findViewById(R.id.back_button).performClick();
        waitFor(() -> shown() instanceof MoneyTransferInputFragment);
        MoneyTransferInputFragment back = (MoneyTransferInputFragment) shown();
        assertEquals("01711000002", back.transactionNumberInput.getText().toString());
        assertEquals("5", back.amountInput.getText().toString());
        assertEquals("01711000003", back.notificationNumberInput.getText().toString());
        // another country, with fewer transaction types than the restored position, starts at its first
        Spinner accountTypes = back.getView().findViewById(R.id.account_type);
        select((Spinner) back.getView().findViewById(R.id.country_name), 2);
        waitFor(() -> back.transactionTypes.size() == 1);
        assertEquals("eSewa", accountTypes.getSelectedItem());
        // a bank list without service types leaves both lists empty
        MoneyTransferActivity.connection.bankData.serviceTypes.clear();
        activity.sendBroadcast(new Intent("bank_list_action").setPackage(activity.getPackageName()));
        waitFor(() -> back.transactionTypes.isEmpty() && accountTypes.getAdapter().getCount() == 0);
    }

    @Test
    public void submitAfterTheServerCameBackKeepsTheChosenCountry() throws Exception {
        MoneyTransferInputFragment form = newTransfer();
        select((Spinner) form.getView().findViewById(R.id.country_name), 1);
        // Waiting for country 1's account types means the server restart below cannot overlap
        // their loading.
        waitFor(() -> MoneyTransferActivity.connection.bankData.accountTypes.get(1).contains("GCash"));
        form.transactionNumberInput.setText("09171234567");
        form.amountInput.setText("5");
        // The restarted server may listen on a new port, so the port is written to the preferences
        // before submit connects again.
        operator.server.stop();
        waitFor(() -> !MoneyTransferActivity.connection.isConnected());
        operator.server.start();
        operator.prefs.edit().putString("server_port", String.valueOf(operator.server.getPort())).commit();
        form.getView().findViewById(R.id.submit_button).performClick();
        waitFor(() -> shown() instanceof MoneyTransferConfirmationFragment);
        assertEquals("Philippines", ((TextView) shown().getView().findViewById(R.id.country_name)).getText().toString());
    }

    @Test
    public void submitChecksTheFieldsInOrder() throws Exception {
        MoneyTransferInputFragment form = newTransfer();
        // A copy is kept because the field's list is cleared in place for the first check and
        // refilled afterwards.
        ArrayList<String> types = new ArrayList<>(form.transactionTypes);
        form.transactionTypes.clear();
        form.getView().findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.not_available), lastDialog());
        form.transactionTypes.addAll(types);
        // Each row holds a number, an amount and the expected string's name. Each row is blank or
        // invalid only in the field it tests, so the earlier checks pass and the intended message
        // appears. 0.00 is refused as zero and 1.2.3 as an invalid amount.
        String[][] entries = {{"", "5", "give_account_number"}, {"01711000002", "", "give_amount"},
                {"01711000002", "0.00", "zero_amount_alert"}, {"01711000002", "1.2.3", "invalid_amount"}};
        for (String[] entry : entries) {
            form.transactionNumberInput.setText(entry[0]);
            form.amountInput.setText(entry[1]);
            form.getView().findViewById(R.id.submit_button).performClick();
            // The string's name is turned into its id at run time and also serves as the failure
            // message.
            assertEquals(entry[2], activity.getString(activity.getResources().getIdentifier(entry[2], "string",
                    activity.getPackageName())), lastDialog());
        }
    }

    @Test
    public void historyChecksAPendingTransfer() throws Exception {
        // A transfer is recorded on the server, and a local row is stored under the same id, so
        // opening the activity shows it in the history.
        int id = PaymentHandlers.of(operator.server).record(1);
        TopUpDatabase.getInstance(RuntimeEnvironment.getApplication())
                .insertTransfer(String.valueOf(id), "01711000002", "5 USD", 2, System.currentTimeMillis());
        activity = Robolectric.buildActivity(MoneyTransferActivity.class).setup().get();
        // row 0 is the date header
        waitFor(() -> {
            ListView list = activity.findViewById(R.id.money_transfer_history);
            return list != null && list.getCount() == 2 && activity.getString(R.string.success).equals(
                    ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.pcl_type)).getText().toString());
        });
    }
}
