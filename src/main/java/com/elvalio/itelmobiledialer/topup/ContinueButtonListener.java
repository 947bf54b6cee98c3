/*
 * Sends a top-up amount request for the chosen operator and service type when the continue button
 * is clicked. The click only goes ahead once the activity's input check passes and operator info
 * is in the session. An AsyncTask replaces the shared please-wait dialog. On the worker thread it
 * connects if needed, finds the operator index by name, reads the amount and amount id, and writes
 * a packed ProtocolMessage to the session socket. If the session cannot connect, the dialog is
 * dismissed and a toast is posted through the handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

import logging.Logger;
import common.MessageCodec;
import common.ProtocolMessage;

import java.net.Socket;

final class ContinueButtonListener implements View.OnClickListener {
	final MobileTopUpActivity activity;

	ContinueButtonListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		if (activity.validateInput()) {

			// Without operator info the operator and amount lookups below would have nothing to
			// index, so the click ends here with a short toast.
			if (activity.topUpSession.operatorInfo == null) {
				Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
				return;
			}

			new AsyncTask<String, String, String>() {
				@Override
				protected void onPreExecute() {
					TopUpSession.progressDialog.dismiss();
					TopUpSession.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
					TopUpSession.progressDialog.setCancelable(true);
				}

				@Override
				protected String doInBackground(String... job) {
					if (!activity.topUpSession.isConnected()) {
						activity.topUpSession.connect();
					}

					if (activity.topUpSession.isConnected()) {


						// selectedIndex ends at the first operator whose name equals the spinner's
						// selected text. For operators A, B, C with B selected, the loop stops at
						// 1. If no name matches, it ends at the list size.
						activity.selectedIndex = 0;
						for (TopUpItem tui : activity.topUpSession.operatorInfo.operators) {
							if (tui.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
								break;
							} else {
								activity.selectedIndex++;
							}
						}

						Socket socket = activity.topUpSession.getSocket();

						String topUpAmount = activity.topUpAmountInput.getText().toString();
						int operatorId = activity.topUpSession.operatorInfo.operators.get(activity.selectedIndex).getId();
						// amounts holds one list per operator, indexed by selectedIndex, and the
						// service type spinner position picks the entry within it. Both spinners
						// must therefore follow those list orders.
						int amountId = activity.topUpSession.operatorInfo.amounts.get(activity.selectedIndex).
								get(activity.serviceTypeSpinner.
										getSelectedItemPosition()).
								getId();
						String endFieldTag = TopUpSession.separator;
						String topUpCountryCode = activity.topUpSession.countryList.countryCode + TopUpSession.separator + TopUpSession.salt;

						Logger.debug("sendTopupAmountRequest ");
						ProtocolMessage message = new ProtocolMessage(268);
						message.init();
						message.addString(774, topUpAmount);
						message.addInt(802, operatorId);
						message.addInt(803, amountId);
						message.addString(769, endFieldTag);
						message.addString(770, MessageCodec.hash(topUpCountryCode));
						try {
							socket.getOutputStream().write(ProtocolMessage.pack(message.build()));
						} catch (Exception e) {
							e.printStackTrace();
							Logger.error("while writing socket closed!!");
						}

					} else {

						TopUpSession.progressDialog.dismiss();
						activity.handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG)
										.show();
							}
						});
					}

					return null;
				}
			}.execute("");
		}
	}
}
