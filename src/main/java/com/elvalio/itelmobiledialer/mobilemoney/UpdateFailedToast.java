/*
 * Runnable that, when run, shows a long update-failed toast in its TransferUpdateTask owner's
 * activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

final class UpdateFailedToast implements Runnable {
	
	final MoneyTransferActivity.TransferUpdateTask owner;

	UpdateFailedToast(MoneyTransferActivity.TransferUpdateTask transferUpdateTask) {
		owner = transferUpdateTask;
	}

	@Override
	public void run() {
		Toast.makeText(owner.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
	}
}
