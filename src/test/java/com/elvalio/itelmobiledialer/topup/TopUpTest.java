/*
 * Runs the mobile top-up flow. MobileTopUpActivity loads countries and operators from the server,
 * checks number and amount, and starts ConfirmTopUpActivity, which sends the top-up over a
 * TopUpSession socket. The result is stored in TopUpDatabase, where TopUpLogReportActivity shows
 * it. setUp clears the TopUpSession singleton and fixes ANDROID_ID before any screen is built. The
 * helpers walk the form to an operator and press continue, returning the started confirmation
 * intent; each test builds the confirmation from it and feeds results back to the form by hand.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;
import history.TopUpRecord;
import operator.PaymentHandlers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.text;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Top-ups and their history against the operator stand-in, and the rules of the top-up form. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();

    @Before
    public void setUp() throws Exception {
        // Cleared before any screen of this test creates a session.
        forget(TopUpSession.class);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** Drops a session singleton, which would keep an earlier test's Context. */
    public static void forget(Class<?> session) throws ReflectiveOperationException {
        // Reflection writes null into the static field named "instance"; the null target works
        // only for a static field, and a class without that field makes getDeclaredField throw.
        Field instance = session.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The user picks an item (Robolectric lays out no spinner, so the listener is told as on a phone). */
    public static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The row view is null and the id is given the position, since no laid-out row exists.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** The form with Bangladesh chosen and its first operator by name, Grameenphone (second on the server). */
    private MobileTopUpActivity formWithOperator() throws InterruptedException {
        MobileTopUpActivity form = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        // Waiting for both countries avoids selecting before the list has loaded.
        waitFor(() -> form.countrySpinner.getCount() == 2);
        select(form.countrySpinner, 0);
        // Until an operator is chosen the continue button is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.button_continue).getVisibility());
        form.findViewById(R.id.button_next).performClick();
        waitFor(() -> form.operatorSpinner.getCount() == 2);
        select(form.operatorSpinner, 0);
        return form;
    }

    /** The confirmation the form asks for, for 110 BDT to the number. */
    private static ShadowActivity.IntentForResult continueWith(MobileTopUpActivity form, String number) throws InterruptedException {
        form.mobileNumberInput.setText(number);
        form.topUpAmountInput.setText("110");
        form.findViewById(R.id.button_continue).performClick();
        // peek leaves the request queued so the following get can return and remove it.
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        return shadowOf(form).getNextStartedActivityForResult();
    }

    @Test
    public void topUpFromCountryToResultIsStoredInHistory() throws Exception {
        MobileTopUpActivity form = formWithOperator();
        ShadowActivity.IntentForResult started = continueWith(form, "00880 1711-000001");
        // "00880 1711-000001" loses its spaces, dash and leading "00", giving 8801711000001.
        assertEquals("8801711000001", started.intent.getStringExtra("mobile"));

        ConfirmTopUpActivity confirm = Robolectric.buildActivity(ConfirmTopUpActivity.class, started.intent).setup().get();
        assertEquals("Grameenphone", text(confirm, R.id.operator));
        assertEquals("110 BDT", text(confirm, R.id.topup_amount));
        // The balance check below expects 9.00 after this 1.00 USD charge.
        assertEquals("Cost: 1.00 USD", text(confirm, R.id.cost));
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor(confirm::isFinishing);
        try (Cursor row = TopUpDatabase.getInstance(confirm).getTopUps()) {
            row.moveToFirst();
            // The stored row holds the normalized number and the amount with its currency.
            assertEquals("8801711000001", row.getString(row.getColumnIndex("number")));
            assertEquals("110 BDT", row.getString(row.getColumnIndex("amount")));
            assertEquals(2, row.getInt(row.getColumnIndex("status")));
        }
        assertEquals("9.00", operator.server.balanceOf(OperatorFixture.USER));
        // Handing RESULT_OK back closes the form as well.
        shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(form::isFinishing);
    }

    @Test
    public void aTopUpThatCannotBeSentIsReported() throws Exception {
        ConfirmTopUpActivity confirm = Robolectric.buildActivity(ConfirmTopUpActivity.class,
                continueWith(formWithOperator(), "8801711000001").intent).setup().get();
        // Shutting the socket's output makes the send fail, so the click must report not connected
        // and hide the progress dialog.
        confirm.topUpSession.getSocket().shutdownOutput();
        confirm.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> confirm.getString(R.string.not_connected_to_server).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TopUpSession.progressDialog.isShowing());
    }

    @Test
    public void formRefusesEmptyFieldsAndKeepsARefusedAmountOnScreen() throws Exception {
        MobileTopUpActivity form = formWithOperator();
        // Fields are checked in order, number then amount, one toast per click.
        form.findViewById(R.id.button_continue).performClick();
        assertEquals(form.getString(R.string.please_entery_mobile_number), ShadowToast.getTextOfLatestToast());
        form.mobileNumberInput.setText("8801711000001");
        form.findViewById(R.id.button_continue).performClick();
        assertEquals(form.getString(R.string.please_enter_topup_amount), ShadowToast.getTextOfLatestToast());

        form.topUpAmountInput.setText("5");
        form.findViewById(R.id.button_continue).performClick();
        // The range refusal arrives asynchronously, hence waitFor; nothing is started and the form
        // stays open.
        waitFor(() -> "The amount must be from 20 to 1000 BDT".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(form).peekNextStartedActivityForResult());
        assertFalse(form.isFinishing());
    }

    @Test
    public void unknownAccountClosesTheForm() throws Exception {
        // A username the server does not know makes the form fail its login, close and show a
        // toast.
        operator.prefs.edit().putString("username", "nobody").commit();
        MobileTopUpActivity form = Robolectric.buildActivity(MobileTopUpActivity.class).setup().get();
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyRefreshesAPendingTopUp() throws Exception {
        TopUpRecord record = new TopUpRecord();
        // The id comes from the server's payment handler, so the server recognizes the record when
        // the history asks for its status.
        record.id = PaymentHandlers.of(operator.server).record(1);
        record.mobileNumber = "8801711000001";
        record.amount = "110 BDT";
        record.status = 2;
        record.time = System.currentTimeMillis();
        TopUpDatabase.getInstance(RuntimeEnvironment.getApplication()).insert(record);

        // Opening the history asks the server about the stored record, and the row's status text
        // must turn to success.
        TopUpLogReportActivity history = Robolectric.buildActivity(TopUpLogReportActivity.class).setup().get();
        ListView list = history.findViewById(R.id.topup_history);
        // row 0 is the date header
        waitFor(() -> list.getCount() == 2 && history.getString(R.string.success).equals(
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.pcl_type)).getText().toString()));
    }
}
