package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/**
 * Cancel on the invalid-number alert: the alert closes and the number stays for editing.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
