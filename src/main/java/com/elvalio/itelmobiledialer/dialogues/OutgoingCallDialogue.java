/*
 * Asks whether an outgoing call should go through this app. Yes brings RootActivity to the front
 * and broadcasts "startcall" on the dialpad filter with only the digits of the number. No clears
 * DialerService.interceptOutgoingCall and passes the number to the system as an ACTION_CALL tel:
 * URI. Back acts as No, and leaving the screen does nothing special.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BrandingManager;
import com.elvalio.mobiledialer.call_world_43883.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import intents.IntentBuilder;

public class OutgoingCallDialogue extends BaseActivity {

	/**
	 * Taken from the "phonenumber" extra; onYes and onNo both expect it to be non-null.
	 */
	private String phoneNumber;

	@Override
	protected final void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialogue_outgoing);
		setTitle(R.string.app_name);
		final TextView messageView = (TextView) findViewById(R.id.msg);
		phoneNumber = getIntent().getStringExtra("phonenumber");
		// The two strings are joined with no separator between them, so any spacing must come from
		// the resources.
		messageView.setText("" + getString(R.string.do_you_want_to_call_using) + "" + getString(R.string.app_name));

		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, BrandingManager.getInstance(this).getIcon());
	}

	public void onYes(View v) {
		Intent rootIntent = new Intent(OutgoingCallDialogue.this, RootActivity.class);
		// SINGLE_TOP reuses RootActivity if it is already on top instead of stacking a new copy.
		rootIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(rootIntent);
		// "\\D" removes every non-digit, so "+1 (555) 0102" is sent as "15550102".
		Intent in = IntentBuilder.create("com.elvalio.dialer.dialpad_intent_filter", "startcall", phoneNumber.replaceAll("\\D", ""));
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
		finish();
	}

	public void onNo(View v) {
		// The static flag is cleared before the call is handed to the system dialer.
		DialerService.interceptOutgoingCall = false;
		Intent in = new Intent(Intent.ACTION_CALL);
		String encodedNumber;
		try {
			// Encoding keeps characters such as '+' intact in the tel: URI. For example,
			// "+1 555 0102" becomes "%2B1%20555%200102": form encoding's '+' for a space is
			// turned back into "%20", so the number keeps its spaces, not plus signs.
			encodedNumber = URLEncoder.encode(phoneNumber, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			encodedNumber = null;
		}
		in.setData(Uri.parse("tel:" + encodedNumber));
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission, or
		// startActivity throws SecurityException.
		startActivity(in);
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
			// Back declines the app and falls through to the system call, just like pressing No.
			onNo(null);
			return true;
		}
		return false;
	}

	@Override
	protected final void onUserLeaveHint() {
		// Unlike the incoming dialogue, leaving this screen neither places nor cancels the call.
		super.onUserLeaveHint();
	}
}
