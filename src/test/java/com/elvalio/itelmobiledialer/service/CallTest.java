package com.elvalio.itelmobiledialer.service;

import android.content.Intent;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.call_world_43883.R;

import database.TopUpDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.callLog;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.text;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call from the dial pad through the operator, its in-call screen, call log row and cost. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Starts with 44, the only prefix the fixture rates (0.50 a minute), so the call can be placed
     * and charged.
     */
    private static final String NUMBER = "447700900123";
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private ITelMobileDialerGUI pad;

    @Before
    public void setUp() throws Exception {
        pad = TestHost.open(TestHost.launch(), ITelMobileDialerGUI.class);
        operator.startRegistered();
    }

    private CallFrameGUIActivity dial(String number) {
        pad.setNumber(number);
        pad.findViewById(R.id.call).performClick();
        TestHost.idle();
        // getNextStartedActivity consumes the intent, so each dial reads the activity its own
        // click started.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
        // setup takes the call screen through its lifecycle to a visible, resumed state.
        return Robolectric.buildActivity(CallFrameGUIActivity.class, screen).setup().get();
    }

    @Test
    public void callIsPlacedAnsweredAndHungUp() throws Exception {
        CallFrameGUIActivity frame = dial(NUMBER);
        assertEquals(NUMBER, text(frame, R.id.call_number));
        waitFor(() -> text(frame, R.id.call_state).equals(frame.getString(R.string.ringing)));

        // Only the operator's answer moves the screen to connected.
        operator.server.answer(NUMBER);
        waitFor(() -> text(frame, R.id.call_state).equals(frame.getString(R.string.call_connected)));
        frame.findViewById(R.id.hang_up).performClick();
        // Hanging up finishes the call screen immediately.
        assertTrue(frame.isFinishing());

        // one started minute at 0.50
        waitFor(() -> text(pad, R.id.info).equals("Balance: 9.50 USD"));
        // 10.00 minus one started minute at 0.50 gives 9.50, both on the pad and on the server.
        assertEquals("9.50", operator.server.balanceOf(OperatorFixture.USER));
        // Slot 0 of a call log row is its type.
        assertEquals(TopUpDatabase.CALL_OUTGOING, callLog(pad).get(NUMBER)[0]);
        assertEquals(NUMBER, TopUpDatabase.getInstance(pad).getLastDialedNumber());

        // on the mobile network, with call-through chosen, the phone dials the access number
        StunInfo info = SIPProvider.getStunInfo();
        // The StunInfo fields are set directly on the object returned by SIPProvider.getStunInfo.
        info.CALLTHROUGH = true;
        info.defaultAccessNumber = "8000";
        info.language.addAll(Arrays.asList("English", "French"));
        info.DID_AUTHENTICATION_TYPE = 2;
        // The stored choice selects call-through, and language, PIN and pass become the tones
        // dialled after the access number.
        operator.prefs.edit().putInt("gon", R.id.g_on_call_through).putString("language", "2")
                .putString("PIN", "1234").putString("pass", "99").commit();
        pad.setNumber("+441234");
        pad.findViewById(R.id.call).performClick();
        TestHost.idle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The access number comes first, then language, PIN, password and the target, each ending
        // in "#" and separated by commas (pauses in a tel number): "8000,2#,1234#,99#,+441234#".
        assertEquals("8000,2#,1234#,99#,+441234#", call.getData().getSchemeSpecificPart());
        // The log keeps the number without its plus, "441234".
        assertEquals(TopUpDatabase.CALL_OUTGOING_CALLTHROUGH, callLog(pad).get("441234")[0]);
        // an operator without call-through takes the call over VoIP whatever the stored choice
        info.CALLTHROUGH = false;
        // dial asserts again that the in-call screen opens, which shows the call went over VoIP.
        dial(NUMBER);
    }

    @Test
    public void callWithoutRateIsRefused() throws Exception {
        // No rate covers the 33 prefix, since the fixture sets only 44.
        dial("3312345678");
        // A refused call clears DialerService.callNumber.
        waitFor(() -> DialerService.callNumber == null);
        assertEquals(pad.getString(R.string.call_failed), ShadowToast.getTextOfLatestToast());
        // The balance stays at its starting 10.00.
        assertEquals("10.00", operator.server.balanceOf(OperatorFixture.USER));
        // a call screen that opens after the refusal closes at once
        assertTrue(Robolectric.buildActivity(CallFrameGUIActivity.class, new Intent().putExtra("number", "3312345678"))
                .create().get().isFinishing());
    }
}
