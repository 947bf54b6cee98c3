package com.elvalio.itelmobiledialer.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;

import database.TopUpDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static com.elvalio.itelmobiledialer.service.OperatorFixture.USER;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.callLog;
import static com.elvalio.itelmobiledialer.service.OperatorFixture.waitFor;
import static com.elvalio.itelmobiledialer.signalling.SIPProvider.ANSWER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The operator rings the app; the call is accepted, rejected or missed. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public final OperatorFixture operator = new OperatorFixture();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        operator.startRegistered();
        // Robolectric's shadow records every notification posted, so each can be looked up by id.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The dialogue the service opens for a ringing call, with the incoming-call notification. */
    private IncomingCallDialogue ring(String caller) throws Exception {
        operator.server.ring(USER, caller);
        // The ring arrives on a socket thread, so waitFor pumps the looper until the service has
        // taken the caller.
        waitFor(() -> caller.equals(DialerService.callNumber));
        assertNotNull(notifications.getNotification(40006));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(caller, intent.getStringExtra("phonenumber"));
        // The dialogue is built from the exact intent the service started, so it sees the same
        // caller extra.
        return Robolectric.buildActivity(IncomingCallDialogue.class, intent).setup().get();
    }

    @Test
    public void incomingCallsAcceptedRejectedAndMissed() throws Exception {
        // onYes ignores its view argument here, so null stands in for the clicked button.
        ring("5551001").onYes(null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
        waitFor(() -> notifications.getNotification(40007) != null);
        // received counts the ANSWER messages the server has taken, and exactly one is expected.
        waitFor(() -> operator.server.received(ANSWER) == 1); // the operator has the answer
        Thread.sleep(5); // and the call lasts a moment
        operator.server.hangUp("5551001");
        waitFor(() -> DialerService.callNumber == null);
        long[] accepted = callLog(RuntimeEnvironment.getApplication()).get("5551001");
        assertEquals(TopUpDatabase.CALL_INCOMING, accepted[0]);
        // Slot 1 is the duration in milliseconds.
        assertTrue(accepted[1] > 0);

        ring("5551002").onNo(null);
        waitFor(() -> DialerService.callNumber == null);
        assertEquals(TopUpDatabase.CALL_INCOMING, callLog(RuntimeEnvironment.getApplication()).get("5551002")[0]);
        // A rejected call is not a missed one, so notification 10003 must not be posted.
        assertNull(notifications.getNotification(10003));

        // the caller gives up: the dialogue closes, a missed call is logged and notified, apart from a chat
        operator.server.sendSms(USER, "5551009", "Hi");
        // The chat notification 10002 is posted before the missed call, so the test can check that
        // the missed call leaves it intact.
        waitFor(() -> notifications.getNotification(10002) != null);
        IncomingCallDialogue unanswered = ring("+5551003");
        operator.server.hangUp("+5551003");
        waitFor(unanswered::isFinishing);
        // The caller rang as "+5551003", but the log keys the row without the plus.
        assertEquals(TopUpDatabase.CALL_MISSED, callLog(RuntimeEnvironment.getApplication()).get("5551003")[0]);
        assertNotNull(notifications.getNotification(10003));
        // The incoming-call notification 40006 is removed once the caller hangs up.
        assertNull(notifications.getNotification(40006));
        assertEquals(Collections.singleton("hi"),
                shadowOf(notifications.getNotification(10002).contentIntent).getSavedIntent().getExtras().keySet());
        // The app's notification channel is named after its package and uses default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, RuntimeEnvironment.getApplication().getSystemService(
                NotificationManager.class).getNotificationChannel(RuntimeEnvironment.getApplication().getPackageName()).getImportance());
    }
}
