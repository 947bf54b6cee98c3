/*
 * Runnable that, when run, shows a short connection-closed toast in its SendFailedListener owner's
 * activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConnectionClosedToastAlt implements Runnable {
	
	final MoneyTransferActivity.SendFailedListener owner;
	
	ConnectionClosedToastAlt(MoneyTransferActivity.SendFailedListener sendFailedListener) {
		owner = sendFailedListener;
	}

	@Override
	public void run() {
		Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
