/*
 * Tests the settings screen against a launched root activity, checking the requests it broadcasts
 * on save, what it writes to the "MobileDialer" preferences, and which cached operator files it
 * deletes. Each test launches the root activity through TestHost, which starts recording intents
 * broadcast with the dialer GUI action into requests, and then reads outcomes back from the
 * preferences and the app's private files. cache seeds a serialized StunInfo, open fills a new
 * settings screen's three credential fields, and sent drains the main looper before flattening the
 * recorded extras keys in order. The teardown resets two static flags that some tests set, so the
 * next test starts from the defaults.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.google.android.gms.ads.AdView;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    RootActivity root;
    SharedPreferences prefs;
    /**
     * Intents broadcast with the dialer GUI action since launch, in arrival order. sent() reads
     * only their extras keys, so a test clears this list when it wants to look at a later save on
     * its own.
     */
    List<Intent> requests;

    @Before
    public void launch() {
        root = TestHost.launch();
        prefs = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        requests = TestHost.record(root, "com.elvalio.itelmobiledialer.dialerguiintent");
    }

    @After
    public void defaultPlatform() {
        // Static state lives on between tests in the same process, so both flags return to their
        // defaults here whether or not the test changed them.
        DialerService.platform = 0;
        SIPProvider.registrationActive = false;
    }

    /**
     * Uses Java serialization into an app-private file. The tests build the name from STUN_INFO_
     * and the operator code, and one test adds a _2 suffix.
     */
    void cache(String file, StunInfo info) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(root.openFileOutput(file, Context.MODE_PRIVATE));
        out.writeObject(info);
        out.close();
    }

    /**
     * Each call opens a new settings screen and sets the username, password and operator code in
     * that order. Empty strings are set as they are, which is how the blank-field checks are
     * reached.
     */
    SettingsActivity open(String user, String pass, String opCode) {
        SettingsActivity settings = TestHost.open(root, SettingsActivity.class);
        int[] fields = {R.id.username, R.id.password, R.id.operator_code};
        String[] values = {user, pass, opCode};
        for (int i = 0; i < 3; i++) ((EditText) settings.findViewById(fields[i])).setText(values[i]);
        return settings;
    }

    List<String> sent() {
        // Queued main-looper work runs first, so broadcasts sent during onOk reach the recorder.
        // When each request carries one extra, two requests give a two-element list such as
        // [send_unregister, start_registration].
        TestHost.idle();
        List<String> keys = new ArrayList<>();
        for (Intent request : requests) keys.addAll(request.getExtras().keySet());
        return keys;
    }

    @Test
    public void blankFieldsRefusedSameOpCodeReRegisters() throws Exception {
        // The blank username is refused first and then the blank operator code, each with its own
        // toast. Neither save broadcasts anything, because requests is never cleared and the later
        // sent() still sees only two keys.
        SettingsActivity settings = open("", "p", "43883");
        settings.onOk(null);
        assertEquals(settings.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
        open("alice", "p", "").onOk(null);
        assertEquals(settings.getString(R.string.blank_operator_code_alert), ShadowToast.getTextOfLatestToast());
        // The stored code equals the one typed below and a cached info file exists, so saving
        // keeps the operator and only re-registers.
        prefs.edit().putString("op_code", "43883").commit();
        cache("STUN_INFO_43883", new StunInfo());
        // Tab 3 is selected here so the last assertion shows the save switching back to tab 0.
        root.getTabHost().setCurrentTab(3);
        open("alice", "p", "43883").onOk(null);
        assertEquals(Arrays.asList("send_unregister", "start_registration"), sent());
        assertEquals("alice", prefs.getString("phone", ""));
        assertFalse(prefs.getBoolean("first_launch", true));
        assertEquals(0, root.getTabHost().getCurrentTab());
    }

    @Test
    public void opCodeChangeDropsCacheAndRestartsOrRefetches() throws Exception {
        // The stored code 111 differs from the typed 222, so this save counts as an operator
        // change. It deletes the old cache file and restarts the SIP provider.
        prefs.edit().putString("op_code", "111").putString("access", "12120000000").putString("language", "2").commit();
        cache("STUN_INFO_111", new StunInfo());
        open("alice", "p", "222").onOk(null);
        assertEquals(Arrays.asList("send_unregister", "restart_sip_provider"), sent());
        // the old operator's access number and IVR language go with it
        assertFalse(prefs.contains("access") || prefs.contains("language"));
        assertEquals("111", prefs.getString("last_op_code", ""));
        assertFalse(root.getFileStreamPath("STUN_INFO_111").exists());
        // The list is cleared so the next sent() shows only the second change. With registration
        // active, that change asks for a new STUN request instead of restarting the provider.
        requests.clear();
        SIPProvider.registrationActive = true;
        open("alice", "p", "333").onOk(null);
        assertEquals(Arrays.asList("send_unregister", "pauseRegistrationAndSendStunRequest"), sent());
    }

    @Test
    public void callThroughOptionsComeFromStunInfoFileWithAndWithoutIndex() throws Exception {
        // Only the file with the _2 suffix exists. At the default platform 0 the call-through
        // options stay hidden, and at platform 2 both they and the access number bar show.
        StunInfo info = new StunInfo();
        info.CALLTHROUGH = true;
        info.country.addAll(Arrays.asList("UK", "US"));
        info.accessNumbers.addAll(Arrays.asList("44", "1"));
        prefs.edit().putString("op_code", "43883").commit();
        cache("STUN_INFO_43883_2", info);
        assertEquals(View.GONE, open("", "", "").findViewById(R.id.callthrough_options).getVisibility());
        DialerService.platform = 2;
        SettingsActivity settings = open("", "", "");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.callthrough_options).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.accessnobar).getVisibility());
    }

    @Test
    public void callThroughEntriesKeptOnSaveAndChangePasswordRowOpensDialogue() throws Exception {
        StunInfo info = new StunInfo();
        info.CALLTHROUGH = true;
        info.AUTO_PROVISION = true;
        info.DID_AUTHENTICATION_TYPE = 2;
        info.country.addAll(Arrays.asList("UK", "US"));
        info.accessNumbers.addAll(Arrays.asList("44", "1"));
        info.language.addAll(Arrays.asList("English", "French"));
        info.languageId.addAll(Arrays.asList("1", "2"));
        prefs.edit().putString("op_code", "43883").commit();
        cache("STUN_INFO_43883", info);
        // The PIN, call-through password and both spinner choices are saved on OK and read back by
        // a second settings screen. The access number spinner lists country names, so index 1
        // comes back as US.
        SettingsActivity settings = open("alice", "p", "43883");
        ((EditText) settings.findViewById(R.id.pin)).setText("4321");
        ((EditText) settings.findViewById(R.id.callThrough_pass)).setText("ctp");
        ((Spinner) settings.findViewById(R.id.access_number)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.language)).setSelection(1);
        settings.onOk(null);
        settings = open("alice", "p", "43883");
        assertEquals("4321", ((EditText) settings.findViewById(R.id.pin)).getText().toString());
        assertEquals("ctp", ((EditText) settings.findViewById(R.id.callThrough_pass)).getText().toString());
        assertEquals("US", ((Spinner) settings.findViewById(R.id.access_number)).getSelectedItem());
        assertEquals("French", ((Spinner) settings.findViewById(R.id.language)).getSelectedItem());
        // Tapping the change-password row starts PasswordChangeDialogue as its own activity.
        settings.findViewById(R.id.change_pass_text).performClick();
        assertEquals(PasswordChangeDialogue.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radioClearDataPrivacyAndWhatsApp() throws Exception {
        SIPProvider.getInstance().billingUrl = "http://b.example";
        prefs.edit().putString("op_code", "43883").putString("username", "alice").commit();
        cache("STUN_INFO_43883", new StunInfo());
        SettingsActivity settings = open("alice", "p", "43883");
        // The view id of the clicked radio button is itself stored under alwaysask.
        settings.findViewById(R.id.always_ask_yes).performClick();
        assertEquals(R.id.always_ask_yes, prefs.getInt("alwaysask", 0));
        assertEquals(View.GONE, settings.findViewById(R.id.wifionbar).getVisibility());
        assertTrue(((ViewGroup) settings.findViewById(R.id.native_ad_container)).getChildAt(0) instanceof AdView);
        // Picking a second language opens a dialog. Cancelling it puts the selection back to
        // position 0.
        Spinner language = settings.findViewById(R.id.language_select);
        language.setSelection(1);
        TestHost.idle();
        ShadowDialog.getLatestDialog().cancel();
        TestHost.idle();
        assertEquals(0, language.getSelectedItemPosition());
        Spanned privacy = (Spanned) ((TextView) settings.findViewById(R.id.privacyTV)).getText();
        privacy.getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals("http://b.example/43883/privacy-policy.html", shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.whatsapp_layout).performClick();
        assertEquals("wa.me", shadowOf(settings).getNextStartedActivity().getData().getHost());
        // Recording starts here, so splash holds only what clearing data sends.
        List<Intent> splash = TestHost.record(root, "splash_intent");
        // Clearing data deletes the cached info file and the stored username, asks for a new STUN
        // request, and tells the splash screen to show the credential dialog.
        settings.onClearData(null);
        assertEquals(Arrays.asList("pauseRegistrationAndSendStunRequest"), sent());
        assertFalse(root.getFileStreamPath("STUN_INFO_43883").exists());
        assertFalse(prefs.contains("username"));
        assertTrue(splash.get(0).hasExtra("showCredentialDialog"));
    }
}
