/*
 * Handles the confirm button of the transfer password dialog. When the connection is up, the typed
 * text is compared with the stored "MobileDialer" password. A match closes the dialog, shows a
 * progress dialog, marks a transaction in progress, schedules a 60-second timeout and runs
 * SendTransferTask. A mismatch marks the field as an error. With no connection, the dialog closes
 * and a not-connected message is shown.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConfirmPasswordListener implements View.OnClickListener {

	final MoneyTransferConfirmationFragment fragment;

	@Override
	public void onClick(View view) {
		if (MoneyTransferActivity.connection.isConnected()) {
			final String confirm = fragment.confirmationPassword.getText().toString();
			// The default is "", so with no stored password an empty confirmation matches.
			final String password = fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", "");
			
			if (confirm.equals(password)) {
				fragment.passwordDialog.dismiss();
				final String message = fragment.getString(R.string.your_transaction_is_processing);
				// Kept in a static field so the timeout below can check whether it is still
				// showing.
				MoneyTransferConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
				MoneyTransferConfirmationFragment.progressDialog.setMessage(message);
				MoneyTransferActivity.transactionInProgress = true;
				
				// After 60000 ms (60 s), if the progress dialog is still showing, it is replaced
				// by a "check status later" message, the in-progress flag is cleared and the
				// session is reset.
				fragment.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (MoneyTransferConfirmationFragment.progressDialog != null && MoneyTransferConfirmationFragment.progressDialog.isShowing()) {
							MoneyTransferConfirmationFragment.progressDialog.dismiss();
							MoneyTransferConfirmationFragment.showMessageDialog(fragment, fragment.getString(R.string.your_transaction_is_processing_check_status_later), false);
							MoneyTransferActivity.transactionInProgress = false;
							MoneyTransferSession.getInstance(fragment.getActivity()).reset();
						}
					}
				}, 60000);
				
				// The task starts after the timeout is posted, so the timeout is already scheduled
				// whenever the task runs.
				fragment.new SendTransferTask().execute();
			} else {
				fragment.errorMessage.setText(R.string.password_is_not_correct);
				fragment.confirmationPassword.setBackgroundResource(R.drawable.edit_text_background_error);
			}
		} else {
			fragment.passwordDialog.dismiss();
			MoneyTransferConfirmationFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
		}
	}

	ConfirmPasswordListener(MoneyTransferConfirmationFragment moneyTransferConfirmationFragment) {
		fragment = moneyTransferConfirmationFragment;
	}

}
