/*
 * Walks SignupActivity through PIN sign-up with the operator service started but no stored
 * account. Prefs lose username and password first so the service comes up without one, and the
 * screen is built only once DialerStatus reports ready. The main path types a national number,
 * confirms the dialog, and reads the PIN the server issued. It then asks for a voice call and
 * activates with a wrong and then a right PIN, timing the screen's verification ticks with the
 * Robolectric main looper. Two static helpers count recorded sign-up requests and check that a PIN
 * reply stops polling; SignupActivityWithSMSTest reuses both.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.service.OperatorFixture;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up by a PIN sent to the entered number. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    /**
     * NUMBER is "880" followed by the national number "1811000000" that the tests type, so the
     * screen is expected to prepend that calling code.
     */
    private static final String NUMBER = "8801811000000";
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private SignupActivity screen;

    @Before
    public void setUp() throws Exception {
        // commit writes synchronously, so the credentials are gone before startService reads the
        // prefs.
        operator.prefs.edit().remove("username").remove("password").commit();
        operator.startService();
        waitFor(DialerStatus::isReady);
        screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    private void signUp(String nationalNumber) {
        ((EditText) screen.findViewById(R.id.numberfield)).setText(nationalNumber);
        screen.findViewById(R.id.signup).performClick();
    }

    private void activate(String pin) {
        ((EditText) screen.findViewById(R.id.passfield)).setText(pin);
        screen.findViewById(R.id.signup2).performClick();
        // Running the main looper lets work the click posted run before the caller checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void validNumberThroughPinVerificationToSuccess() throws Exception {
        signUp("1811000000");
        // Only the positive button of the confirmation dialog sends the request that makes the
        // server issue a PIN by SMS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.findViewById(R.id.passfield).getVisibility() == View.VISIBLE);
        String pin = operator.server.pinFor(NUMBER);
        // Exactly one SMS carrying the PIN went to the number; a repeated request would make this
        // list longer.
        assertEquals(Collections.singletonList(pin), operator.server.smsTo(NUMBER));
        // "no SMS": the operator calls the number and reads the PIN out
        screen.findViewById(R.id.nosms).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // voiceCallsTo must equal a one-item list of the same PIN, so a repeated call or a
        // different PIN does not satisfy it.
        waitFor(() -> operator.server.voiceCallsTo(NUMBER).equals(Collections.singletonList(pin)));

        // a wrong PIN is refused on the verification's next tick
        activate("0" + pin);
        waitFor(() -> !screen.activating);
        // After the activating flag drops, two seconds of looper time let the next verification
        // tick run and show the refusal toast.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());

        activate(pin);
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
        // The saved username is the full number, not the national part that was typed.
        assertEquals(NUMBER, operator.prefs.getString("username", ""));
        // the service registers the new account
        waitFor(() -> SIPProvider.registered);
        // A new account reads a zero balance on the server, formatted with two decimals.
        assertEquals("0.00", operator.server.balanceOf(NUMBER));
        // the PIN was verified twice (the timer's first tick and the explicit send): the next tick
        // still finds success, no "Invalid PIN"
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.signup_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPinDuringTheSmsWaitEndsTheWait() throws Exception {
        // Every intent the screen sends on this action is recorded so later counts can be
        // compared.
        List<Intent> requests = TestHost.record(screen, "com.elvalio.itelmobiledialer.dialerguiintent");
        signUp("1811000000");
        // no acknowledgement comes: the wait keeps asking until a PIN arrives
        operator.server.stop();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pinReplyEndsThePolling(screen, requests);
    }

    /** How many sign-up requests of this type went to the service. */
    static long sent(List<Intent> requests, String type) {
        // Counts by the requesttype extra. Intents without that extra are skipped because
        // type.equals(null) is false.
        return requests.stream().filter(request -> type.equals(request.getStringExtra("requesttype"))).count();
    }

    /** The screen polls with no acknowledgement: a PIN reply ends the polling. */
    static void pinReplyEndsThePolling(Activity screen, List<Intent> requests) {
        // The count is taken before the pin_received broadcast and must be positive, showing
        // polling had started.
        long signups = sent(requests, "signup");
        assertTrue(signups > 0);
        TestHost.send(screen, "com.elvalio.itelmobiledialer.signupintent", "requesttype", "pin_received");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // After six more seconds of looper time the count must not have grown, which shows the
        // reply cancelled the repeating request.
        assertEquals(signups, sent(requests, "signup"));
    }

    @Test
    public void invalidNumberIsAlertedAndAnotherCountryPicked() {
        // A two-digit number is refused, so the alert appears instead of the confirmation dialog.
        signUp("12");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.entered_number_not_valid), shadowOf(alert).getMessage().toString());

        // the country code opens the country list; its pick sets the calling code
        screen.findViewById(R.id.text_country_code).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CountrySelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The result carries the CountryData entry for GB, and the screen must show its calling
        // code with a plus sign.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_COUNTRY", CountryData.countriesByIso.get("GB")));
        assertEquals("+44", ((TextView) screen.findViewById(R.id.text_country_code)).getText().toString());
    }
}
