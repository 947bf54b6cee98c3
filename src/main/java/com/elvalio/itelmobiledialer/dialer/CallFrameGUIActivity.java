/*
 * Shows the call DialerService is handling and passes the user's actions back to it over local
 * broadcasts. onCreate takes the number from the intent or from the service's callNumber, fills in
 * the caller's name, number, direction, state and photo, and registers callReceiver before acting
 * on a notification's accept or dismiss extra. callReceiver updates the state text from
 * "call_state" broadcasts and closes the screen on "call_ended"; onDestroy unregisters it. Every
 * request to the service goes through toService with the number chosen in onCreate.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.call_world_43883.R;

import contacts.ContactCache;
import database.TopUpDatabase;
import intents.IntentBuilder;

/**
 * The in-call screen: who is on the line, the call's state as the service reports it, and a
 * hang-up. The notifications open it with "app.intent.incoming_call" or "app.intent.running_call"
 * set to accept or dismiss; IncomingCallDialogue opens it for a call it already accepted.
 */
public class CallFrameGUIActivity extends BaseActivity {

    private String number;
    private TextView stateView;

    /**
     * Registered in onCreate only after stateView is assigned, so its "call_state" branch always
     * has a view to write to.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            if (extras.containsKey("call_ended")) {
                finish();
            } else if (extras.containsKey("call_state")) {
                stateView.setText(extras.getString("call_state"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame);
        Intent intent = getIntent();
        // the notifications' intents carry no number: the service's call is meant; a call that
        // ended before the screen opened leaves nothing to show
        number = intent.hasExtra("number") ? intent.getStringExtra("number") : DialerService.callNumber;
        // Both are checked because an explicit number can arrive while the service holds no call;
        // with either one null the screen closes before any view is filled or the receiver is
        // registered.
        if (number == null || DialerService.callNumber == null) {
            finish();
            return;
        }
        // With no matching contact, the name line falls back to the number itself, so it is never
        // left blank.
        String name = ContactLookup.getContactName(this, number);
        ((TextView) findViewById(R.id.call_name)).setText(name == null ? number : name);
        ((TextView) findViewById(R.id.call_number)).setText(number);
        ((TextView) findViewById(R.id.call_direction)).setText("outgoing".equals(intent.getStringExtra("from_dialer"))
                ? R.string.outgoing_call : R.string.incoming_call);
        stateView = (TextView) findViewById(R.id.call_state);
        stateView.setText(DialerService.callState);
        // The photo cache is keyed by the normalized form of a number, so the raw number is
        // normalized before the lookup.
        ImageUtil.loadImage(this, ContactCache.photoByNumber.get(TopUpDatabase.getInstance(this).normalizeNumber(number)),
                (ImageView) findViewById(R.id.call_photo));
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        String incoming = intent.getStringExtra("app.intent.incoming_call");
        String running = intent.getStringExtra("app.intent.running_call");
        // IncomingCallDialogue (fromDialogue) has already sent the accept
        if ("accept".equals(incoming) && !intent.getBooleanExtra("fromDialogue", false)) {
            // Only the accept request goes out here; the screen stays open and waits for the
            // service's state broadcasts.
            toService("acceptcall");
        } else if ("dismiss".equals(incoming) || "dismiss".equals(running)) {
            // A null view is passed because onHangUp ignores it; a dismiss from either
            // notification sends "rejectcall" and closes the screen right after it opened.
            onHangUp(null);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    public void onHangUp(View view) {
        toService("rejectcall");
        finish();
    }

    private void toService(String request) {
        // The request travels as the extra's key and the number as its value, the same shape
        // RootActivity uses for its "getrate" request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                IntentBuilder.create("com.elvalio.itelmobiledialer.dialerguiintent", request, number));
    }
}
