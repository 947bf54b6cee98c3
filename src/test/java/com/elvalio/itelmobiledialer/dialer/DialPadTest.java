/*
 * Robolectric tests of the dial pad in ITelMobileDialerGUI, opened as a child of RootActivity.
 * Each test launches a fresh root, opens the pad and records the local broadcasts the pad sends on
 * its request action. The tests then drive keys and hardware keys, the clipboard buttons, status
 * messages, calls, the delayed start-up dialogs and the More page. Helpers read view texts, send
 * extras to the pad's own action, collect one extra from the recorded requests and press buttons
 * on the newest dialog. Each helper idles the main looper afterwards so that posted work and
 * broadcasts have run.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.TopUpDatabase;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    /**
     * Prefix of the extra keys the pad reads from its own action; tests append names such as
     * update_balance.
     */
    static final String MSG = "com.elvalio.itelmobiledialer.message.";
    RootActivity root;
    ITelMobileDialerGUI pad;
    List<Intent> requests;

    @Before
    public void openDialPad() {
        root = TestHost.launch();
        pad = TestHost.open(root, ITelMobileDialerGUI.class);
        // Every broadcast the pad sends on this action lands in requests once the main looper
        // idles.
        requests = TestHost.record(pad, "com.elvalio.itelmobiledialer.dialerguiintent");
    }

    View key(int row, int column) {
        // The key grid is a LinearLayout of rows, each a LinearLayout of keys; key(1, 1) is the 5
        // key, as the tone assertion below shows.
        return ((LinearLayout) ((LinearLayout) pad.findViewById(R.id.tableLayout)).getChildAt(row)).getChildAt(column);
    }

    String text(int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }

    void call(String number) {
        if (number != null) pad.setNumber(number);
        pad.findViewById(R.id.call).performClick();
    }

    /**
     * Idles first so queued broadcasts reach requests, then returns the values for key in send
     * order, skipping requests without it.
     */
    List<String> sent(String key) {
        TestHost.idle();
        List<String> values = new ArrayList<>();
        for (Intent request : requests) if (request.hasExtra(key)) values.add(request.getStringExtra(key));
        return values;
    }

    void toDialPad(String key, Object value) {
        Intent message = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        // Booleans and strings are put as their own extra types; any other value fails the String
        // cast.
        if (value instanceof Boolean) message.putExtra(key, (Boolean) value);
        else message.putExtra(key, (String) value);
        LocalBroadcastManager.getInstance(pad).sendBroadcast(message);
        TestHost.idle();
    }

    /** Presses a button of the dialog shown last; its click is posted. */
    static AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        TestHost.idle();
        return dialog;
    }

    @Test
    public void keysPlayTonesAndTypeDigits() {
        key(1, 1).performClick();
        // The first tone played is type 5, for the 5 typed by the key.
        assertEquals(5, ShadowToneGenerator.getPlayedTones().get(0).type());
        // The long press on row 3, column 1 is handled and types the + seen below; key(0, 0) has
        // no long-press action and returns false.
        assertTrue(key(3, 1).performLongClick());
        assertFalse(key(0, 0).performLongClick());
        // hardware keys pass the focused number field on to onKeyDown
        assertTrue(pad.numberView.hasFocus());
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        // A is not a dial character, so the text stays 5+7 and only the 7 played a tone.
        pad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals("5+7", pad.getNumberText());
        assertEquals(7, ShadowToneGenerator.getPlayedTones().get(1).type());
        pad.findViewById(R.id.delete).performClick();
        assertEquals("5+", pad.getNumberText());
        // a fully selected number is replaced by the next key
        pad.numberView.selectAll();
        key(3, 2).performClick();
        assertEquals("#", pad.getNumberText());
        // A long press on delete clears the whole number.
        pad.findViewById(R.id.delete).performLongClick();
        assertEquals("", pad.getNumberText());
    }

    @Test
    public void copyAndPasteRules() {
        ClipboardManager clipboard = pad.getSystemService(ClipboardManager.class);
        pad.setNumber("12345");
        // Characters 1 to 3 of 12345 are 23; the long press brings up the copy, paste and
        // select-all buttons used next.
        pad.numberView.setSelection(1, 3);
        pad.numberView.performLongClick();
        pad.copyButton.performClick();
        assertEquals("23", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "99"));
        pad.numberView.setSelection(1, 3);
        pad.numberView.performLongClick();
        pad.pasteButton.performClick();
        // 99 pasted over the selected 23 gives 1 + 99 + 45 = 19945.
        assertEquals("19945", pad.getNumberText());
        pad.numberView.performLongClick();
        pad.selectAllButton.performClick();
        // After select-all, paste replaces the entire text with 99.
        pad.pasteButton.performClick();
        assertEquals("99", pad.getNumberText());
        // over a selection at the end, the caret goes after the pasted text
        pad.setNumber("12345");
        pad.numberView.setSelection(3, 5);
        pad.numberView.performLongClick();
        pad.pasteButton.performClick();
        assertEquals("12399", pad.getNumberText());
        assertEquals(5, pad.numberView.getSelectionStart());
    }

    @Test
    public void statusBalanceOperatorAndWebsites() {
        toDialPad(MSG + "update_registration_image", true);
        ImageView registration = root.findViewById(R.id.registration_image);
        // A true registration flag shows presence_online on the root's icon, not the pad's.
        assertEquals(android.R.drawable.presence_online, shadowOf(registration.getDrawable()).getCreatedFromResId());
        toDialPad(MSG + "update_balance", "Balance: 5");
        assertEquals("Balance: 5", text(R.id.info));
        // The balance is mirrored into root's title as well as the pad's info line.
        assertEquals("Balance: 5", ((TextView) root.findViewById(R.id.balance_title)).getText().toString());
        toDialPad(MSG + "update_operator_name", "Call World");
        toDialPad(MSG + "update_display_status", "Registered");
        assertEquals("Call World", text(R.id.operator));
        assertEquals("Registered", text(R.id.status));
        // The pad takes the sites from SIPProvider's stun info, not from the message's empty
        // value, and shows the first at once.
        SIPProvider.getStunInfo().operatorWebsite.addAll(Arrays.asList("a.example", "b.example"));
        toDialPad(MSG + "update_operator_website", "");
        assertEquals("a.example", text(R.id.website));
        // After 10 s the rotation has moved on to the second site.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("b.example", text(R.id.website));
        // the rotation ends with the screen
        pad.onDestroy();
        // No pending run of the rotator is left on the handler.
        assertFalse(pad.handler.hasCallbacks(pad.operatorWebsiteRotator));
    }

    @Test
    public void callSendsStartcallUpTo22DigitsAndRecallsLastNumber() {
        call("12345");
        // A sent call clears the field.
        assertEquals("", pad.getNumberText());
        // 23 digits are refused: the text stays and the status shows dialed_number_too_long, so
        // only 12345 and the 22-digit number are sent.
        call("12345678901234567890123");
        assertEquals("12345678901234567890123", pad.getNumberText());
        assertEquals(pad.getString(R.string.dialed_number_too_long), text(R.id.status));
        call("1234567890123456789012");
        assertEquals(Arrays.asList("12345", "1234567890123456789012"), sent("startcall"));
        TopUpDatabase.getInstance(pad).insertCallLog("777", 0, 60, 0, 1L);
        // With 777 in the call log, call on an empty field fills in the last number instead of
        // calling.
        call("");
        assertEquals("777", pad.getNumberText());
        // With always-ask set, the call waits for a dialog: positive sends startcall and negative
        // sends startcallthrough.
        pad.prefs2.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
        call(null);
        assertEquals(2, sent("startcall").size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("777", sent("startcall").get(2));
        call("555");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("555"), sent("startcallthrough"));
    }

    @Test
    public void operatorCodeDialogStoresCodeOrLeaves() {
        // Ten seconds lets DelayedDialerTask run; with no stored code and an empty built-in one,
        // it shows dialog 3.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The dialog's EditText is reached by reflection through its AlertController's mView.
        EditText input = (EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mAlert"), "mView");
        // OK with an empty field leaves the dialog showing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        input.setText("43883");
        AlertDialog dialog = press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("43883", pad.prefs2.getString("op_code", ""));
        // Storing the code sends restart_sip_provider once, with an empty value.
        assertEquals(Arrays.asList(""), sent("restart_sip_provider"));
        pad.showDialog(3);
        // Cancelling the code dialog finishes root and stops a service.
        dialog.cancel();
        TestHost.idle();
        assertTrue(root.isFinishing());
        assertNotNull(shadowOf(root.getApplication()).getNextStoppedService());
    }

    @Test
    public void noNetworkDialogRetriesOnReturn() {
        // With code and credentials stored and no active network, the 10 s check reaches the
        // network case, dialog 12.
        pad.prefs2.edit().putString("op_code", "1").putString("username", "u").putString("password", "p").commit();
        shadowOf(pad.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        press(DialogInterface.BUTTON_POSITIVE);
        // Its positive button opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(pad).getNextStartedActivity().getAction());
        pad.onPause();
        // Coming back from settings through pause and resume sends restart_sip_provider.
        pad.onResume();
        assertEquals(Arrays.asList(""), sent("restart_sip_provider"));
    }

    @Test
    public void moreAddContactCredentialsAndExit() {
        // onMoreClick opens MorePageActivity; each list item is then clicked in order and must
        // start the matching page.
        pad.onMoreClick(null);
        assertEquals(MorePageActivity.class.getName(), shadowOf(pad).getNextStartedActivity().getComponent().getClassName());
        MorePageActivity more = Robolectric.setupActivity(MorePageActivity.class);
        String[] pages = {"SMSHistoryFragmentActivity", "TopUpLogReportActivity", "MoneyTransferActivity", "SignupActivity",
                "SignupActivityWithSMS", "PasswordChangeDialogue", "SettingsActivity"};
        Intent page = null;
        for (int i = 0; i < pages.length; i++) {
            shadowOf((ListView) more.findViewById(R.id.more_list)).performItemClick(i);
            page = shadowOf(more).getNextStartedActivity();
            assertTrue(page.getComponent().getClassName().endsWith("." + pages[i]));
        }
        // The last page started, SettingsActivity, carries started_from = more.
        assertEquals("more", page.getStringExtra("started_from"));
        pad.setNumber("555");
        pad.findViewById(R.id.add_contact).performClick();
        Intent add = shadowOf(pad).getNextStartedActivity();
        // add_contact opens insert-or-edit with the typed number as the PHONE extra.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("555", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // showCredentialDialog on splash_intent shows the credential dialog; its positive button
        // starts a page marked started_from = dialer.
        TestHost.send(pad, "splash_intent", "showCredentialDialog", "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("dialer", shadowOf(pad).getNextStartedActivity().getStringExtra("started_from"));
        // Back shows an exit dialog; confirming it finishes both the pad and root.
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        press(DialogInterface.BUTTON_POSITIVE);
        TestHost.idle();
        assertTrue(pad.isFinishing());
        assertTrue(root.isFinishing());
    }
}
