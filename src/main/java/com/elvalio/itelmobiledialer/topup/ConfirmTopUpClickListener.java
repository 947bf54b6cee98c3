/*
 * Sends a top-up request for the operator picked in ConfirmTopUpActivity and its mobile number
 * over the TopUpSession socket. A click starts an AsyncTask. onPreExecute, on the main thread,
 * swaps the shared static TopUpSession.progressDialog for a cancellable please-wait dialog.
 * doInBackground connects the session if needed and writes a packed ProtocolMessage. This code
 * leaves the dialog open after a good write; when connecting or writing fails, it dismisses the
 * dialog and posts a not-connected toast through the activity's handler.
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

final class ConfirmTopUpClickListener implements View.OnClickListener {

		final ConfirmTopUpActivity activity;

		ConfirmTopUpClickListener(ConfirmTopUpActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {

			new AsyncTask<String, String, String>() {
				@Override
				protected void onPreExecute() {
					// The old dialog is dismissed before the new one is stored, so only one
					// please-wait dialog is held in the shared field. This assumes the field is
					// already non-null.
					TopUpSession.progressDialog.dismiss();
					TopUpSession.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
					TopUpSession.progressDialog.setCancelable(true);
				}

				@Override
				protected String doInBackground(String... job) {

					// Connecting uses the network, so it happens here on the worker thread. The
					// second isConnected check catches a connect that did not succeed.
					if (!activity.topUpSession.isConnected()) {
						activity.topUpSession.connect();
					}

					if (activity.topUpSession.isConnected()) {

						Socket socket = activity.topUpSession.getSocket();

						// operatorIndex must be within the bounds of the operator list loaded into
						// the session, or get throws.
						int operator = activity.topUpSession.operatorInfo.operators.get(activity.operatorIndex).getId();
						String request = activity.mobileNumber;
						String deviceId = activity.topUpSession.userInfo.deviceId;
						String endFieldTag = TopUpSession.separator;
						// The country code is joined with the separator and the salt, and only its
						// hash is sent.
						String countryCode = activity.topUpSession.countryList.countryCode + TopUpSession.separator + TopUpSession.salt;

						Logger.debug("sendDialerTopupRequest ");
						ProtocolMessage message = new ProtocolMessage(269);
						message.init();
						message.addInt(802, operator);
						message.addString(773, request);
						message.addString(774, deviceId);
						message.addString(769, endFieldTag);
						message.addString(770, MessageCodec.hash(countryCode));
						// A failed write closes the wait dialog and shows the not-connected message.
						try {
							socket.getOutputStream().write(ProtocolMessage.pack(message.build()));
						} catch (Exception e) {
							e.printStackTrace();
							Logger.error("while writing socket closed!!");
							TopUpSession.progressDialog.dismiss();
							activity.handler.post(new MobileTopUpNotConnectedToast(activity));
						}

					} else {

						TopUpSession.progressDialog.dismiss();
						// A Toast must be made on the main thread, so it is posted through the
						// activity's handler instead of being shown here.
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
