/*
 * Shows an incoming-call prompt with the caller's contact name, or the raw number when no contact
 * matches, and lets it appear over the lock screen and wake the display. Accepting opens
 * CallFrameGUIActivity and broadcasts "acceptcall" locally. Rejecting, pressing Back or leaving
 * before accepting broadcasts "rejectcall". Both broadcasts carry the same phoneNumber. A local
 * receiver, registered in onCreate and removed in onDestroy, closes the prompt when the dialer
 * broadcasts a "stop_dialogue" extra.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.mobiledialer.call_world_43883.R;

import intents.IntentBuilder;

public class IncomingCallDialogue extends BaseActivity {

	/**
	 * Read once from the "phonenumber" extra; it is the number sent in both the accept and the
	 * reject broadcasts.
	 */
	private String phoneNumber;

	/**
	 * Closes the dialogue when the extras contain the "stop_dialogue" key, whatever its value;
	 * other broadcasts on the same action are ignored.
	 */
	private BroadcastReceiver callEndReceiver = new BroadcastReceiver() {
		@Override public final void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("stop_dialogue")) {
				finish();
			}
		}
	};

	/**
	 * Set by onYes so that onUserLeaveHint does not also reject a call that was already accepted.
	 */
	private boolean callAccepted = false;

	@Override
	protected final void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Window features must be requested before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_incoming);
		setTitle(R.string.app_name);
		final TextView messageView = (TextView) findViewById(R.id.msg);
		phoneNumber = getIntent().getStringExtra("phonenumber");
		String contactName = ContactLookup.getContactName(this, phoneNumber);
		if (contactName == null) {
			contactName = phoneNumber;
		}
		messageView.setText(getString(R.string.incoming_call_from) + " " + contactName);

		// This works only because FEATURE_LEFT_ICON was requested above.
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, BrandingManager.getInstance(this).getIcon());

		// Paired with the unregisterReceiver call in onDestroy; if either one is removed, the
		// other fails or the receiver leaks.
		LocalBroadcastManager.getInstance(this).registerReceiver(callEndReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		// Together these flags show the prompt over the keyguard, turn the screen on and keep it
		// on while the prompt is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callEndReceiver);
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyApp");
		// Re-enables the keyguard through a KeyguardLock tagged "MyApp" once the prompt is gone.
		keyguardLock.reenableKeyguard();
	}

	public void onYes(View v) {
		Intent callFrameIntent = new Intent(IncomingCallDialogue.this, CallFrameGUIActivity.class);
		callFrameIntent.putExtra("from_dialer", "incoming");
		callFrameIntent.putExtra("number", phoneNumber);
		callFrameIntent.putExtra("fromDialogue", true);
		// The call screen is started first, with "incoming", the number and fromDialogue=true, and
		// then the accept broadcast is sent.
		startActivity(callFrameIntent);

		Intent intent = IntentBuilder.create("com.elvalio.itelmobiledialer.dialerguiintent", "acceptcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Set before finish() so that leaving the screen is not turned into a reject.
		callAccepted = true;

		finish();
	}

	public void onNo(View v) {
		Intent intent = IntentBuilder.create("com.elvalio.itelmobiledialer.dialerguiintent", "rejectcall", phoneNumber);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();

	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as a rejection and is consumed. Other keys return false without calling
			// super.
			onNo(null);
			return true;
		}
		return false;
	}

	@Override
	protected final void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Going to the background through user action (such as Home) before accepting rejects the
		// call.
		if (!callAccepted) {
			onNo(null);
		}
	}
}
