package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * Cancelling the dialog closes the screen. The toast uses the application context because the
 * activity is finishing, and a duration of 0 equals Toast.LENGTH_SHORT.
 */
public final class TopUpCancelListener implements DialogInterface.OnCancelListener {

	public final MobileTopUpActivity task;

	public TopUpCancelListener(MobileTopUpActivity task) {
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		MobileTopUpActivity task = this.task;
		task.finish();
		Toast.makeText(task.getApplicationContext(), R.string.request_cancelled, 0)
				.show();
	}
}
