/*
 * Has the phone's own dialer send its outgoing-call broadcast while the app is set to integrate
 * with the native dialer. setUp stores that setting before launching the app and starting the
 * service, then clears the recorded activities so that phoneDials returns only what its own
 * broadcast started. Choosing yes reopens the root activity and the service dials the digits over
 * VoIP. Choosing no places the ordinary call with the number as typed; that call's own broadcast
 * then passes without a dialogue, and the interception flag is set again so the next call is asked
 * about.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Application;
import android.content.Intent;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.call_world_43883.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With "integrate with native dialer" on, the phone's outgoing call asks which way to go. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallInterceptTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Written before launch and registration so the app already intercepts when it starts.
        operator.prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
        TestHost.open(TestHost.launch(), ITelMobileDialerGUI.class);
        operator.startRegistered();
        // Launching and opening the pad also record started activities, and clearing them keeps
        // them out of phoneDials.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The phone dials; returns the activity started in answer, or null. */
    private Intent phoneDials(String number) {
        // Sent as an ordered broadcast, as the system sends it, so a receiver can act on the call
        // before it goes out.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        TestHost.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private OutgoingCallDialogue dialogue(Intent intent) {
        assertEquals(OutgoingCallDialogue.class.getName(), intent.getComponent().getClassName());
        // The dialogue gets the number exactly as dialled, with its spaces and plus.
        assertEquals("+44 7700 900123", intent.getStringExtra("phonenumber"));
        return Robolectric.buildActivity(OutgoingCallDialogue.class, intent).setup().get();
    }

    @Test
    public void yesDialsThroughTheAppNoPlacesTheOrdinaryCall() throws Exception {
        dialogue(phoneDials("+44 7700 900123")).onYes(null);
        assertEquals(RootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The service dials the digits only, "447700900123".
        waitFor(() -> "447700900123".equals(DialerService.callNumber));
        operator.server.hangUp("447700900123");
        waitFor(() -> DialerService.callNumber == null);
        // Clears whatever the first call started, so the next phoneDials reads the new dialogue.
        shadowOf(app).clearNextStartedActivities();

        dialogue(phoneDials("+44 7700 900123")).onNo(null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The ordinary call keeps the number exactly as typed.
        assertEquals("+44 7700 900123", call.getData().getSchemeSpecificPart());
        // the ordinary call itself passes, and the next one is asked about again
        assertNull(phoneDials("+44 7700 900123"));
        assertTrue(DialerService.interceptOutgoingCall);
    }
}
