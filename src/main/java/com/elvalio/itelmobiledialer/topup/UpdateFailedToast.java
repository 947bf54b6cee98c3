/*
 * Shows the update-failed toast on the TopUpStatusTask's activity. It creates a Toast, so it must
 * be run on the main thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

final class UpdateFailedToast implements Runnable {

	final TopUpStatusTask task;

	UpdateFailedToast(TopUpStatusTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG)
				.show();
	}
}
