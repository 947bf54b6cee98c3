/*
 * Checks what reaches the dial pad once the service has got the operator's STUN info and
 * registered. setUp only opens the pad; the first test starts the service itself so it can read
 * the foreground notification, then waits for registration, balance, status, operator name and
 * website, and for the STUN info file and the branding checksum. It then checks the rate shown for
 * a typed number, and that a restart with the server stopped still shows the cached operator. The
 * second test stores a wrong password and expects registration to fail and the call button to stay
 * disabled.
 */
package com.elvalio.itelmobiledialer.service;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.text;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Operator code to STUN info, registration, and what reaches the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private ITelMobileDialerGUI pad;

    @Before
    public void setUp() throws Exception {
        pad = TestHost.open(TestHost.launch(), ITelMobileDialerGUI.class);
    }

    @Test
    public void provisioningAndRegistrationReachTheDialPad() throws Exception {
        DialerService service = operator.startService();
        // Creating the service puts it in the foreground with notification 10001.
        assertEquals(10001, shadowOf(service).getLastForegroundNotificationId());
        waitFor(() -> SIPProvider.registered);
        waitFor(() -> text(pad, R.id.info).equals("Balance: 10.00 USD"));
        assertEquals(pad.getString(R.string.registered), text(pad, R.id.status));
        assertEquals("Call World", text(pad, R.id.operator));
        assertEquals("www.callworld.example", text(pad, R.id.website));
        assertTrue(pad.findViewById(R.id.call).isEnabled());
        // cached for SettingsActivity, branding settings saved
        assertTrue(new File(pad.getFilesDir(), "STUN_INFO_" + OperatorFixture.OP_CODE).exists());
        assertTrue(operator.prefs.contains("image_checksum"));

        // the rate of a typed number: minutes = balance / rate; no matching prefix clears it
        pad.setNumber("447700900123");
        // The rate appears after a lookup, so it is polled; only the number's 44 prefix is rated,
        // at 0.50.
        waitFor(() -> text(pad, R.id.rate).endsWith("0.50"));
        // Minutes are balance divided by rate: 10.00 / 0.50 = 20, shown as "20:00 min".
        assertEquals(pad.getString(R.string.duration) + "20:00 min", text(pad, R.id.duration));
        pad.setNumber("999");
        // "999" matches no rated prefix, so the rate field is cleared to empty.
        waitFor(() -> text(pad, R.id.rate).isEmpty());

        // with the server down, a new start shows the cached operator
        service.onDestroy();
        operator.server.stop();
        ((TextView) pad.findViewById(R.id.operator)).setText("");
        operator.startService();
        // The server is stopped, so the name can only come from what the first run cached.
        waitFor(() -> text(pad, R.id.operator).equals("Call World"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        operator.prefs.edit().putString("password", "wrong").commit();
        operator.startService();
        waitFor(() -> text(pad, R.id.status).equals(pad.getString(R.string.registration_failed)));
        // The refusal leaves the registered flag false and the call button disabled.
        assertFalse(SIPProvider.registered);
        assertFalse(pad.findViewById(R.id.call).isEnabled());
    }
}
