/*
 * Drives the SMS compose screen against the operator server that OperatorFixture starts, then
 * reads each outcome back from TopUpDatabase as a message type. The fixture is started registered
 * before the activity is built, so the screen can send at once. Every check polls with waitFor
 * because delivery results are written to the database after the click returns. The incoming case
 * runs the other way: the server pushes a message, the app stores it as received and posts a
 * notification.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** SMS through the operator, to two numbers of which one fails; and one coming in. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private static final String GOOD = "447700900123";
    private static final String BAD = "447700900999";
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private NewSMSActivity screen;

    @Before
    public void setUp() throws Exception {
        operator.startRegistered();
        screen = Robolectric.buildActivity(NewSMSActivity.class).setup().get();
    }

    /** Type of the newest message of a number, or -1. */
    private int lastType(String number) {
        // getSms is asked for one row, which this method reads as the newest. It returns -1 while
        // the number has no row, so a waitFor on it keeps polling until a row appears.
        try (Cursor cursor = TopUpDatabase.getInstance(screen).getSms(number, 1)) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("type")) : -1;
        }
    }

    @Test
    public void smsToTwoNumbersOneFailingAndOneReceived() throws Exception {
        operator.server.failSmsTo(BAD);
        EditText recipient = screen.findViewById(R.id.recipient_number);
        recipient.setText(GOOD);
        // With text in the field, add_contact turns the typed number into a recipient, so the next
        // setText starts a fresh entry. BAD stays in the field and is still sent to, since it
        // later reads as failed.
        screen.findViewById(R.id.add_contact).performClick();
        recipient.setText(BAD);
        ((EditText) screen.findViewById(R.id.message_body)).setText("Hello");
        screen.findViewById(R.id.send_sms).performClick();

        // Both results are awaited in one condition because each number's result comes back on its
        // own. The server stores nothing for BAD, which the size check below confirms.
        waitFor(() -> lastType(GOOD) == TopUpDatabase.SMS_SENT && lastType(BAD) == TopUpDatabase.SMS_FAILED);
        assertEquals(Collections.singletonList("Hello"), operator.server.smsTo(GOOD));
        assertEquals(0, operator.server.smsTo(BAD).size());

        operator.server.sendSms(OperatorFixture.USER, "447700900555", "Hi there");
        // The sender has no earlier row, so this wait ends only once the incoming message is
        // stored.
        waitFor(() -> lastType("447700900555") == TopUpDatabase.SMS_RECEIVED);
        assertNotNull(shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(10002));
    }
}
