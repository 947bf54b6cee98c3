package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * Shows the not-connected message; run it on the main thread, since it creates a Toast. A duration
 * of 1 equals Toast.LENGTH_LONG.
 */
public final class MobileTopUpNotConnectedToast implements Runnable {

	public final Context task;

	public MobileTopUpNotConnectedToast(Context task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task, R.string.not_connected_to_server, 1).show();
	}
}
