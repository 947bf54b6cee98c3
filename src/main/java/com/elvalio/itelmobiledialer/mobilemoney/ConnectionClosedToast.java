/*
 * Runnable that, when run, shows a short connection-closed toast in the activity of its
 * ConnectionClosedListener owner.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConnectionClosedToast implements Runnable {
	
	final MoneyTransferActivity.ConnectionClosedListener owner;
	
	ConnectionClosedToast(MoneyTransferActivity.ConnectionClosedListener connectionClosedListener) {
		owner = connectionClosedListener;
	}

	@Override
	public void run() {
		Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
