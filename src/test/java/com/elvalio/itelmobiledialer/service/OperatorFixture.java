/*
 * A JUnit rule that prepares each test in the service package. before resets the process state,
 * clears the static callNumber, starts the operator server with one operator, one account holding
 * 10.00 and a 0.50 rate for prefix 44, and writes the app's settings so the app connects to the
 * server's port with that operator code and account. Tests then call startService, or
 * startRegistered to also wait for registration, and after destroys any service that was started
 * and stops the server. waitFor, text and callLog are shared helpers the tests use to poll
 * asynchronous results and read the screen and the call log.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.TestHost;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

import database.TopUpDatabase;
import operator.OperatorServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Area B's tests (a rule): the operator stand-in with one operator, one account and one rate, the app's
 * settings pointed at it, and DialerService running against it.
 */
public final class OperatorFixture extends ExternalResource {
    public static final String OP_CODE = "43883";
    /**
     * The account number the server rings and charges, and that the app logs in with.
     */
    public static final String USER = "8801711000000";
    public static final String PASSWORD = "secret";

    public final OperatorServer server = new OperatorServer();
    public StunInfo info;
    public SharedPreferences prefs;
    private ServiceController<DialerService> service;

    @Override
    protected void before() throws Exception {
        TestHost.freshProcess();
        // callNumber is static and outlives a test in the same JVM, and tests wait on it being
        // null or a caller, so it starts each test cleared.
        DialerService.callNumber = null;
        server.start();
        info = server.addOperator(OP_CODE, "Call World");
        info.operatorWebsite.add("www.callworld.example");
        server.addAccount(USER, PASSWORD, "10.00");
        // With 10.00 on the account, 0.50 a minute allows 20 minutes, as ProvisioningTest expects.
        server.setRate("44", "0.50");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
        // The settings are committed before any test starts the service, so the service reads this
        // port and these credentials.
        prefs.edit().putString("server_port", String.valueOf(server.getPort())).putString("op_code", OP_CODE)
                .putString("username", USER).putString("password", PASSWORD).commit();
    }

    public DialerService startService() {
        // Only create runs, with no start command; the created service is kept so after can
        // destroy it.
        service = Robolectric.buildService(DialerService.class).create();
        return service.get();
    }

    public void startRegistered() throws InterruptedException {
        startService();
        // Registration completes over the network, so it is polled rather than checked once.
        waitFor(() -> SIPProvider.registered);
    }

    /** Runs the main looper until the condition holds: the operator's replies come from socket threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about ten seconds, so
        // callbacks posted from socket threads get to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // If the time runs out, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Call log: number to [type, duration in ms]. */
    public static Map<String, long[]> callLog(Context context) {
        Map<String, long[]> rows = new HashMap<>();
        // The try block closes the cursor; if the same number appears in more than one row, the
        // later row overwrites the earlier one in the map.
        try (Cursor cursor = TopUpDatabase.getInstance(context).getCallLogs(false, 50)) {
            while (cursor.moveToNext()) {
                rows.put(cursor.getString(cursor.getColumnIndex("number")), new long[]{
                        cursor.getInt(cursor.getColumnIndex("type")), cursor.getLong(cursor.getColumnIndex("duration"))});
            }
        }
        return rows;
    }

    @Override
    protected void after() {
        // service stays null when a test never started the service.
        if (service != null) {
            service.destroy();
        }
        try {
            server.stop();
        } catch (IOException e) {
            // after cannot throw a checked exception, so a failure to stop the server is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
