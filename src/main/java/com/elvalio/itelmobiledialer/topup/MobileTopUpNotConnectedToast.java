package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * Shows the not-connected message; run it on the main thread, since it creates a Toast.
 */
public final class MobileTopUpNotConnectedToast implements Runnable {

	public final Context context;

	public MobileTopUpNotConnectedToast(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		Toast.makeText(context, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
