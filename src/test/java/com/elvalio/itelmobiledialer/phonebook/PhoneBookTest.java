/*
 * Drives the phone book screen against the in-memory contacts provider that ListFixture registers.
 * setUp seeds five contacts, two of them starred, launches the root activity, opens
 * PhoneBookActivity and waits until the first page lists all five and the second page the two
 * starred ones. page and list reach a fragment by its index, and rows flattens a list into its
 * names with each section letter inserted before the first name of its section. One test covers
 * sections, side index, search, cursor closing and a tap that fills the dial pad; the other covers
 * side-index touches beyond both ends.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elvalio.itelmobiledialer.phonebook.ListFixture.row;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The device's contacts with their side index, search, favourites and a tap. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {
    private RootActivity root;
    private PhoneBookActivity book;
    private ListFixture contacts;

    @Before
    public void setUp() throws Exception {
        contacts = ListFixture.start();
        // A name that starts with a digit goes to the "#" section, which sorts ahead of the
        // letters.
        contacts.add("1800 Taxi", "18002000", false);
        // The provider swaps a LOCALIZED sort for NOCASE, so lowercase "adam" sorts beside "Anna"
        // under A.
        contacts.add("adam", "5550001", false);
        contacts.add("Anna", "5550002", false);
        // Bob and Zoe are the only starred contacts, so they are the favourites page's two rows.
        contacts.add("Bob", "5550003", true);
        contacts.add("Zoe", "5550004", true);
        root = TestHost.launch();
        book = TestHost.open(root, PhoneBookActivity.class);
        // Both lists load asynchronously, so waitFor pumps the main looper until the counts match:
        // 5 for all contacts and 2 for favourites.
        waitFor(() -> list(0).getCount() == 5 && list(1).getCount() == 2);
    }

    private ContactsFragment page(int i) {
        // Index 0 is the full list and index 1 the favourites, as the counts awaited in setUp
        // show.
        return (ContactsFragment) book.getFragmentManager().getFragments().get(i);
    }

    private ListView list(int i) {
        return page(i).getListView();
    }

    /** Each row's name, after its section letter when it starts a section. */
    private List<String> rows(int page) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(page).getCount(); i++) {
            // row has the adapter build and bind a fresh view, so reading a row does not depend on
            // the list having been laid out.
            View row = row(list(page), i);
            // Only a row that opens a section shows its head, and its letter becomes an entry such
            // as "A:" ahead of "adam".
            if (row.findViewById(R.id.head).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.header)).getText() + ":");
            }
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void contactsInSectionsSearchFavouritesAndTapToDialPad() throws Exception {
        // One section per first character: "#" for the digit-led name, then A, B and Z.
        assertEquals(Arrays.asList("#:", "1800 Taxi", "A:", "adam", "Anna", "B:", "Bob", "Z:", "Zoe"), rows(0));
        List<String> index = new ArrayList<>();
        // The side index holds one text child per section, in the same order as the list.
        for (int i = 0; i < page(0).sideIndex.getChildCount(); i++) {
            index.add(((TextView) page(0).sideIndex.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("#", "A", "B", "Z"), index);

        ((EditText) page(0).getView().findViewById(R.id.searchText)).setText("A");
        // The filtered list reloads asynchronously, so its count of 2 (adam and Anna) is awaited
        // before rows are read.
        waitFor(() -> list(0).getCount() == 2);
        assertEquals(Arrays.asList("A:", "adam", "Anna"), rows(0));
        // each side index query is closed once its sections are read
        assertFalse(contacts.sideIndexCursors.isEmpty());
        // ListFixture records every cursor answered to the selection has_phone_number = '1'; the
        // side index must have closed each of them after reading its sections.
        for (Cursor cursor : contacts.sideIndexCursors) assertTrue(cursor.isClosed());

        // Searching on the first page leaves the favourites page unfiltered.
        assertEquals(Arrays.asList("B:", "Bob", "Z:", "Zoe"), rows(1));

        ITelMobileDialerGUI pad = TestHost.open(root, ITelMobileDialerGUI.class);
        root.getTabHost().setCurrentTabByTag("contacts");
        // Under the "A" filter, row 0 is adam and row 1 is Anna.
        View anna = row(list(0), 1).findViewById(R.id.content);
        // the numbers load beside the names
        waitFor(() -> {
            // The click repeats on each round because the pad shows Anna's number only after the
            // numbers have loaded.
            anna.performClick();
            return pad.numberView.getText().toString().equals("5550002");
        });
        // Tapping a contact also switches the tab host to the dial pad.
        assertEquals("dialer", root.getTabHost().getCurrentTabTag());
    }

    @Test
    public void sideIndexTouchClampsToFirstAndLastSection() {
        ContactsFragment all = page(0);
        // A y of -40 is above the index, and the touch is clamped to the first section "#".
        all.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, -40, 0));
        TestHost.idle();
        assertEquals("#", all.scrollText.getText().toString());
        // Three times the index height plus one is far below its end, and the touch is clamped to
        // the last section "Z".
        all.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, all.sideIndex.getHeight() * 3 + 1, 0));
        TestHost.idle();
        assertEquals("Z", all.scrollText.getText().toString());
        assertEquals(View.VISIBLE, all.scrollText.getVisibility());
        // Lifting the finger hides the letter bubble again.
        all.sideIndex.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
        assertEquals(View.INVISIBLE, all.scrollText.getVisibility());
    }
}
