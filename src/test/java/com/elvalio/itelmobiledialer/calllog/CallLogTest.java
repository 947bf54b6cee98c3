/*
 * Robolectric tests of the call log screen. setUp seeds a contact named Alice and writes three
 * calls to TopUpDatabase: one now, one a day earlier and one a day and a second earlier. It then
 * opens CallLogActivity and the dial pad under RootActivity and waits until both list pages and
 * the contact cache are filled. The tests check the date headers, names and durations of the rows
 * and that tapping a row dials it. They also cover deleting from the context menu, from a
 * selection and with select-all.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.ListFixture;
import com.elvalio.mobiledialer.call_world_43883.R;

import contacts.ContactCache;
import database.TopUpDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static com.elvalio.itelmobiledialer.phonebook.ListFixture.contextItem;
import static com.elvalio.itelmobiledialer.phonebook.ListFixture.row;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;

/** The call log's tabs, rows, deletes and tap to dial. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    private RootActivity root;
    private CallLogActivity log;
    private ITelMobileDialerGUI pad;

    @Before
    public void setUp() throws Exception {
        ListFixture.start().add("Alice", "5551001", false);
        // The cache is static, so entries left by an earlier test are cleared before the wait
        // below counts on Alice's number showing up.
        ContactCache.nameByNumber.clear();
        root = TestHost.launch();
        TopUpDatabase db = TopUpDatabase.getInstance(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // The second argument is the duration in ms: 3725000 ms is 3725 s, which the first test
        // expects as 1h:02m:05s.
        db.insertCallLog("5551001", 3725000, 60, TopUpDatabase.CALL_OUTGOING, now);
        db.insertCallLog("5552002", 125000, 30, TopUpDatabase.CALL_MISSED, now - 86400000);
        // One second older than the missed call, so it sorts right after it under the same date.
        db.insertCallLog("5553003", 9000, 0, TopUpDatabase.CALL_INCOMING, now - 86400000 - 1000);
        log = TestHost.open(root, CallLogActivity.class);
        // the dial pad fills the contact cache
        pad = TestHost.open(root, ITelMobileDialerGUI.class);
        // Polls until the all-calls page has 3 rows, the second page 1 and Alice's number is
        // cached; only then do names appear in the rows.
        waitFor(() -> list(0).getCount() == 3 && list(1).getCount() == 1 && ContactCache.nameByNumber.containsKey("5551001"));
    }

    private CallLogFragment page(int i) {
        // Fragments come in tab order: index 0 lists every call, index 1 here holds only the
        // missed one.
        return (CallLogFragment) log.getFragmentManager().getFragments().get(i);
    }

    private ListView list(int i) {
        return page(i).getView().findViewById(R.id.list_call_logs);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsUnderDateHeadersWithNamesAndTapDials() {
        View today = row(list(0), 0);
        View yesterday = row(list(0), 1);
        assertEquals("Today", text(today, R.id.header));
        assertEquals("Alice", text(today, R.id.pcl_name));
        assertEquals("Duration: 1h:02m:05s", text(today, R.id.pcl_duration));
        assertEquals("Yesterday", text(yesterday, R.id.header));
        assertEquals("5552002", text(yesterday, R.id.pcl_name));
        // A number with no contact shows itself as the name and Unknown as the number.
        assertEquals("Unknown", text(yesterday, R.id.pcl_number));
        // 125 s billed by the half minute counts twice
        assertEquals("Duration: 04m:10s", text(yesterday, R.id.pcl_duration));
        // The third row has the same date as the row above it, so its date header is hidden.
        assertEquals(View.GONE, row(list(0), 2).findViewById(R.id.header_spec).getVisibility());
        // 9000 ms is 9 s; below a minute only seconds are shown.
        assertEquals("Duration: 09s", text(row(list(0), 2), R.id.pcl_duration));
        assertEquals("5552002", text(row(list(1), 0), R.id.pcl_name));

        // The call log tab is made current first, so the switch to the dialer tab comes from the
        // tap.
        root.getTabHost().setCurrentTabByTag("calllog");
        today.findViewById(R.id.log_item).performClick();
        assertEquals("dialer", root.getTabHost().getCurrentTabTag());
        assertEquals("5551001", pad.numberView.getText().toString());
    }

    @Test
    public void deleteFromContextMenuThenSelectedThenAll() throws Exception {
        CallLogFragment all = page(0);
        // The context-menu delete on row 0 removes Alice's outgoing call, leaving 2 rows.
        log.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete_item, list(0), 0));
        waitFor(() -> list(0).getCount() == 2);

        // Delete enters selection mode; row 0 is now the missed call, and take_action deletes it,
        // which also empties the missed page.
        all.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        row(list(0), 0).findViewById(R.id.log_item).performClick();
        all.getView().findViewById(R.id.take_action).performClick();
        waitFor(() -> list(0).getCount() == 1 && list(1).getCount() == 0);
        assertEquals("5553003", text(row(list(0), 0), R.id.pcl_name));

        all.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        // Select-all followed by take_action removes the last remaining row.
        all.getView().findViewById(R.id.edit_option_select_all).performClick();
        all.getView().findViewById(R.id.take_action).performClick();
        waitFor(() -> list(0).getCount() == 0);
    }
}
