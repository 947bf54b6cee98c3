/*
 * Opens the transfer password dialog with a cleared field, no error text and the normal
 * background, but only while the connection is up. Otherwise it shows the not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ShowPasswordDialogListener implements View.OnClickListener {
	
	final MoneyTransferConfirmationFragment fragment;

	ShowPasswordDialogListener(MoneyTransferConfirmationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		if (MoneyTransferActivity.connection.isConnected()) {
			fragment.passwordDialog.show();
			fragment.confirmationPassword.setText("");
			fragment.errorMessage.setText("");
			fragment.confirmationPassword.setBackgroundResource(R.drawable.edit_text_background);
		} else {
			MoneyTransferConfirmationFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
		}
	}
}
