/*
 * Exercises the compose, history and single-thread SMS screens against TopUpDatabase and, for
 * sending, the operator server. The first test reaches compose through the more page and history
 * screens and sends to a typed number and a picked contact. It then waits on the history list as
 * results and a reply arrive. The other tests seed messages straight into the database with times
 * relative to now. They check per-day headers, previews, status icons, emoticon spans, copy and
 * delete, with ListFixture supplying contacts and its row and contextItem helpers reaching list
 * items.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.phonebook.ListFixture;
import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.elvalio.itelmobiledialer.phonebook.ListFixture.contextItem;
import static com.elvalio.itelmobiledialer.phonebook.ListFixture.row;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new SMS, the SMS history and one thread. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    /**
     * One instant per test instance, so seeded messages are spaced from the same point; 86400000
     * ms is one day, placing rows under Today or Yesterday.
     */
    private final long now = System.currentTimeMillis();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the resource id the drawable was created from, so rows can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getDrawable()).getCreatedFromResId();
    }

    private static TopUpDatabase database() {
        return TopUpDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedAndPickedRecipientsAreSentAndShownInTheHistory() throws Exception {
        Uri carol = ListFixture.start().add("Carol", "+1 555-0103", false);
        // the dial pad fills the contact cache that names the threads
        TestHost.open(TestHost.launch(), ITelMobileDialerGUI.class);
        operator.startRegistered();
        MorePageActivity more = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        ((ListView) more.findViewById(R.id.more_list)).performItemClick(null, 0, 0);
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class,
                shadowOf(more).getNextStartedActivity()).setup().get();
        history.findViewById(R.id.new_sms).performClick();
        NewSMSActivity compose = Robolectric.buildActivity(NewSMSActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();

        ((EditText) compose.findViewById(R.id.recipient_number)).setText("447700900123");
        // With a number in the field, add_contact turns it into the first chip.
        compose.findViewById(R.id.add_contact).performClick();
        // with the field empty, the same button opens the contact picker
        compose.findViewById(R.id.add_contact).performClick();
        // The picker result carries the contact Uri from ListFixture, and the screen resolves it
        // to Carol's name for the second chip.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(carol));
        LinearLayout chips = compose.findViewById(R.id.numbers);
        assertEquals("447700900123", text(chips.getChildAt(0), R.id.number));
        assertEquals("Carol", text(chips.getChildAt(1), R.id.number));
        ((EditText) compose.findViewById(R.id.message_body)).setText("Hello");
        compose.findViewById(R.id.send_sms).performClick();
        // Sending closes compose at once; the delivery results come later, hence the wait on the
        // history list.
        assertTrue(compose.isFinishing());

        ListView list = history.findViewById(R.id.sms_history);
        waitFor(() -> list.getCount() == 2 && icon(row(list, 0)) == R.drawable.sms_successful
                && icon(row(list, 1)) == R.drawable.sms_successful);
        // Carol's "+1 555-0103" reaches the server with the plus sign, spaces and dash removed.
        assertEquals("[Hello]", operator.server.smsTo("15550103") + "");
        assertEquals("[Hello]", operator.server.smsTo("447700900123") + "");
        // her answer, from her number with "+", joins the same thread under her name
        operator.server.sendSms(OperatorFixture.USER, "+15550103", "Hi");
        waitFor(() -> text(row(list, 0), R.id.pcl_duration).equals("Hi"));
        assertEquals(2, list.getCount());
        assertEquals("Carol", text(row(list, 0), R.id.pcl_name));
    }

    @Test
    public void sendingWithoutRecipientsShowsAToast() throws Exception {
        ListFixture.start();
        NewSMSActivity compose = Robolectric.buildActivity(NewSMSActivity.class).setup().get();
        compose.findViewById(R.id.send_sms).performClick();
        // With no chip and an empty field, sending is refused with a toast and the screen stays
        // open.
        assertEquals(compose.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void historyByDateWithPreviewsIconsAndDeletes() throws Exception {
        ListFixture.start();
        String longText = "A message that is longer than the preview shows :) in the list";
        // "older" is one day and five seconds back, behind the newest message of the same number,
        // so 5557001 shows once with its latest text.
        database().insertSms("5557001", "older", TopUpDatabase.SMS_SENT, now - 86400000 - 5000);
        database().insertSms("5557001", longText, TopUpDatabase.SMS_SENT, now);
        database().insertSms("5557002", "not sent", TopUpDatabase.SMS_FAILED, now - 1000);
        database().insertSms("5557003", "Hi :)", TopUpDatabase.SMS_RECEIVED, now - 86400000);
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        ListView list = history.findViewById(R.id.sms_history);
        // Four messages from three numbers give three rows, one per number, newest first: 5557001
        // at now, 5557002 at now minus 1 s, 5557003 at now minus one day.
        waitFor(() -> list.getCount() == 3);

        assertEquals("Today", text(row(list, 0), R.id.header));
        // The preview keeps the first 47 characters and adds three dots.
        assertEquals(longText.substring(0, 47) + "...", text(row(list, 0), R.id.pcl_duration));
        assertEquals(R.drawable.sms_successful, icon(row(list, 0)));
        // Row 1 is also from today, so its date header is hidden and only the first row of the day
        // shows one.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.header_spec).getVisibility());
        assertEquals(R.drawable.sms_failed, icon(row(list, 1)));
        assertEquals("Yesterday", text(row(list, 2), R.id.header));
        // The received message shows the arrow icon rather than a delivery status.
        assertEquals(R.drawable.ic_keyboard_arrow_right_black_24dp, icon(row(list, 2)));
        CharSequence preview = ((TextView) row(list, 2).findViewById(R.id.pcl_duration)).getText();
        // The ":)" in the preview is drawn as exactly one ImageSpan.
        assertEquals(1, ((Spanned) preview).getSpans(0, preview.length(), ImageSpan.class).length);

        row(list, 2).performClick();
        assertEquals("5557003", shadowOf(history).getNextStartedActivity().getStringExtra("number"));

        // In delete mode a click selects the row instead of opening it, and deleteOK removes the
        // selected 5557001 thread, leaving 5557002 first.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        row(list, 0).performClick();
        history.onOptionsItemSelected(new RoboMenuItem(R.id.deleteOK));
        waitFor(() -> list.getCount() == 2);
        assertEquals("5557002", text(row(list, 0), R.id.pcl_name));

        history.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Select all followed by take_action removes every remaining thread.
        history.findViewById(R.id.edit_option_select_all).performClick();
        history.findViewById(R.id.take_action).performClick();
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void threadWithEmoticonSentOneCopiedOneDeletedThenAllDeleted() throws Exception {
        ListFixture.start();
        database().insertSms("5557001", "Hello :)", TopUpDatabase.SMS_RECEIVED, now - 2000);
        database().insertSms("5557001", "Second", TopUpDatabase.SMS_SENT, now - 1000);
        // The thread is opened with the formatted "555-7001" and still finds the messages stored
        // under 5557001.
        ShowSMSDetailsActivity thread = Robolectric.buildActivity(ShowSMSDetailsActivity.class,
                new Intent().putExtra("number", "555-7001")).setup().get();
        ListView list = thread.findViewById(R.id.sms_list);
        waitFor(() -> list.getCount() == 2);
        CharSequence first = ((TextView) row(list, 0).findViewById(R.id.content_text)).getText();
        assertEquals(1, ((Spanned) first).getSpans(0, first.length(), ImageSpan.class).length);

        List<Intent> requests = TestHost.record(thread, "com.elvalio.itelmobiledialer.dialerguiintent");
        EditText input = thread.findViewById(R.id.sms_message_text);
        input.setText("Hi ");
        thread.findViewById(R.id.button_emoticon).performClick();
        GridView pad = thread.findViewById(R.id.emo_pad);
        // The first emoticon on the pad appends ":)" after "Hi ".
        pad.getAdapter().getView(0, null, pad).performClick();
        ((ViewGroup) input.getParent()).getChildAt(2).performClick();
        // Idling lets the send intent go out before the recorded list is read.
        TestHost.idle();
        assertEquals("Hi :)", requests.get(0).getStringExtra("compose"));
        // the number, though the screen shows "Unknown" for a number without a contact
        assertArrayEquals(new String[]{"5557001"}, requests.get(0).getStringArrayExtra("to1"));
        // Sending also hides the emoticon pad.
        assertEquals(View.GONE, pad.getVisibility());

        // Item 1 is "Second", the newer message, and copy puts its text on the clipboard.
        thread.onContextItemSelected(contextItem(R.id.copy_item, list, 1));
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting item 1 leaves only the received message.
        thread.onContextItemSelected(contextItem(R.id.delete_item, list, 1));
        waitFor(() -> list.getCount() == 1);

        thread.findViewById(R.id.delete_sms_thread).performClick();
        assertTrue(thread.isFinishing());
        // After the thread is deleted, a query for up to 20 messages of the number finds none.
        try (Cursor left = database().getSms("5557001", 20)) {
            assertEquals(0, left.getCount());
        }
    }
}
