/*
 * Drives SignupActivityWithSMS, which signs up by texting the device id to a number from the
 * operator's signupNumbers and then polls the service until a PIN arrives. Setup adds that number,
 * clears stored credentials, and fixes ANDROID_ID and a ready Bangladesh SIM through Robolectric
 * shadows. Only after that does it start the service and build the screen. The tests cover a
 * missing SIM, the full SMS-to-success path, timers stopped by a PIN reply or by leaving the
 * screen, and picking among several SIM numbers through ConfirmDialogue. Request counting and the
 * polling check come from SignupActivityTest.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.SIGNUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up by an SMS carrying the device id to the operator's sign-up number. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityWithSMSTest {
    /**
     * The number the server sees the sign-up SMS arrive from; on success it becomes the stored
     * username.
     */
    private static final String SIM_NUMBER = "8801911000000";
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private ShadowTelephonyManager sim;
    private ActivityController<SignupActivityWithSMS> controller;
    private SignupActivityWithSMS screen;

    @Before
    public void setUp() throws Exception {
        // The only sign-up number added here, which the sent SMS's destination is checked against.
        operator.info.signupNumbers.add("8809610000000");
        operator.prefs.edit().remove("username").remove("password").commit();
        // This ANDROID_ID is the text the sign-up SMS carries after "IMEI:".
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        sim = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimCountryIso("bd");
        // A ready SIM lets the sign-up send; withoutSimTheDialogEndsSignup switches it to absent
        // after setup.
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        operator.startService();
        waitFor(DialerStatus::isReady);
        controller = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        screen = controller.get();
    }

    @Test
    public void withoutSimTheDialogEndsSignup() {
        // The SIM state changes after the screen exists, so the check under test happens at click
        // time.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        screen.findViewById(R.id.signup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.signup_message_sim_card_not_present),
                ((TextView) dialog.findViewById(R.id.dialog_confirm_textview)).getText().toString());
        dialog.findViewById(R.id.dialog_positive_textview).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deviceIdSmsThroughPollingToSuccess() throws Exception {
        screen.findViewById(R.id.signup).performClick();
        // The first click, with the terms box unticked, only shows a toast.
        assertEquals(screen.getString(R.string.please_accept_before_signup), ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.findViewById(R.id.signup).performClick();
        // Robolectric's SmsManager shadow keeps the last sent text, so destination and body can be
        // checked with no network.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("8809610000000", sms.getDestinationAddress());
        assertEquals("IMEI:device-7", sms.getText());

        // polling starts 15 s later; the operator has no SMS yet and keeps it waiting
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // After 15 s of looper time the first poll reaches the server, which holds no SMS for this
        // device yet.
        waitFor(() -> operator.server.received(SIGNUP) == 1);

        // the phone network delivers the SMS; the next poll gets the PIN and verifies it
        operator.server.receiveSms(SIM_NUMBER, sms.getText());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
        assertEquals(SIM_NUMBER, operator.prefs.getString("username", ""));
        waitFor(() -> SIPProvider.registered);
        // the PIN was verified twice: the next tick finds success too, no "Sign-up failed"
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The success toast must still be the latest after a further two seconds of ticks.
        assertEquals(screen.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPinReplyOrLeavingStopsTheSignupTimers() throws Exception {
        // Recording starts before either sign-up, so every request made afterwards is counted.
        List<Intent> requests = TestHost.record(screen, "com.elvalio.itelmobiledialer.dialerguiintent");
        // a screen left within 15 s of its SMS never starts polling
        ActivityController<SignupActivityWithSMS> left = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        ((CheckBox) left.get().findViewById(R.id.terms_checkbox)).setChecked(true);
        left.get().findViewById(R.id.signup).performClick();
        // The left screen is destroyed before its 15 s delay ends; idling 16 s, one second past
        // that delay, with no signup recorded shows its timer was cancelled.
        left.destroy();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertEquals(0, SignupActivityTest.sent(requests, "signup"));

        // no acknowledgement comes: the polling runs until a PIN reply ends it
        ((CheckBox) screen.findViewById(R.id.terms_checkbox)).setChecked(true);
        screen.findViewById(R.id.signup).performClick();
        // The server is stopped after the SMS goes out, so polls get no acknowledgement; 18 s
        // covers the 15 s delay plus further seconds of polling.
        operator.server.stop();
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        SignupActivityTest.pinReplyEndsThePolling(screen, requests);
        // leaving the screen ends the verification that the reply started
        long verifications = SignupActivityTest.sent(requests, "pinverification");
        controller.destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(verifications, SignupActivityTest.sent(requests, "pinverification"));
    }

    @Test
    public void severalSimNumbersArePickedInConfirmDialogue() {
        // Two active subscriptions, each with a number, make the screen ask which line to use.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+" + SIM_NUMBER).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("+8801511000000").buildSubscriptionInfo());
        // A new screen is built because the one from setUp was created before these subscriptions
        // were set.
        screen = Robolectric.buildActivity(SignupActivityWithSMS.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("PickFromMultipleContactsForMultipleLineNumbers", pick.intent.getStringExtra("Action"));
        // ConfirmDialogue is built from the intent the screen asked to start, and its result is
        // handed back by hand, since Robolectric does not run started activities.
        ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, pick.intent).setup().get();
        ListView list = dialogue.findViewById(R.id.phoneno);
        assertEquals(2, list.getCount());
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.item_select)).setChecked(true);
        dialogue.findViewById(R.id.dialog_positive_textview).performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(dialogue).getResultCode(), shadowOf(dialogue).getResultIntent());
        // the voice call offer names the picked number
        screen.onVoice(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1511000000"));
    }
}
