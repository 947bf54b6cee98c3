/*
 * Asks the server for the operator list of a country each time a country is picked in the
 * MobileTopUpActivity spinner. Each selection starts an AsyncTask that replaces the shared
 * please-wait dialog and connects the session on the worker thread if needed. It then writes a
 * packed ProtocolMessage with the separator, the hashed country code with salt, and the picked
 * country's id. A failed connect dismisses the dialog and posts a not-connected toast through the
 * activity's handler; a failed write is only logged.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elvalio.mobiledialer.call_world_43883.R;

import logging.Logger;
import common.MessageCodec;
import common.ProtocolMessage;

import java.net.Socket;

final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {

	final MobileTopUpActivity activity;

	CountrySelectedListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

		// A Spinner also calls onItemSelected when it sets its first selection, so a request can
		// go out before the user touches it.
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

						Socket socket = activity.topUpSession.getSocket();

						String topUpCountryCode = activity.topUpSession.countryList.countryCode + TopUpSession.separator + TopUpSession.salt;

						// position indexes countryList.items directly, so the spinner items
						// must be in the same order as that list.
						int countryId = activity.topUpSession.countryList.items.get(position).getId();
						String endFieldTag = TopUpSession.separator;

						Logger.debug("sendTopupOperatorListRequest ");
						ProtocolMessage message = new ProtocolMessage(267);
						message.init();
						message.addString(769, endFieldTag);
						message.addString(770, MessageCodec.hash(topUpCountryCode));
						message.addInt(799, countryId);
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
								Toast.makeText(activity, R.string.not_connected_to_server,
										Toast.LENGTH_LONG).show();
							}
						});
					}

					return null;
				}
			}.execute("");
	}

	/**
	 * Clearing the selection sends no request.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
