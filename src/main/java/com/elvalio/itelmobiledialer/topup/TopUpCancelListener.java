package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * Cancelling the dialog closes the screen. The toast uses the application context because the
 * activity is finishing.
 */
public final class TopUpCancelListener implements DialogInterface.OnCancelListener {

	public final MobileTopUpActivity activity;

	public TopUpCancelListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
		Toast.makeText(activity.getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT)
				.show();
	}
}
