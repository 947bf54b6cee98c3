/*
 * Runnable that, when run, passes the connection-closed text to MoneyTransferActivity.showMessage
 * for its ConnectionErrorListener's activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConnectionClosedRunnable implements Runnable {
	
	final MoneyTransferActivity.ConnectionErrorListener owner;
	
	ConnectionClosedRunnable(MoneyTransferActivity.ConnectionErrorListener connectionErrorListener) {
		owner = connectionErrorListener;
	}

	@Override
	public void run() {
		MoneyTransferActivity.showMessage(owner.activity, owner.activity.getString(R.string.connection_closed_alert));
	}
}
