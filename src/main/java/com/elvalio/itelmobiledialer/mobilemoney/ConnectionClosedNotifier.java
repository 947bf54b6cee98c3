/*
 * Runnable that, when run, shows a short connection-closed toast in the activity of the fragment
 * held by its SendTransferTask.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConnectionClosedNotifier implements Runnable {
	
	final MoneyTransferConfirmationFragment.SendTransferTask owner;

	ConnectionClosedNotifier(MoneyTransferConfirmationFragment.SendTransferTask sendTransferTask) {
		owner = sendTransferTask;
	}

	@Override
	public void run() {
		Toast.makeText(owner.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
