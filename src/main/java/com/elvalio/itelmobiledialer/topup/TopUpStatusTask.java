/*
 * Asks the top-up server for the status of the activity's pending top-up IDs on a background
 * thread. onPreExecute replaces the shared progress dialog in TopUpSession with a new one.
 * doInBackground then reconnects the activity's topUpManager once if needed, packs one
 * ProtocolMessage holding every pending ID plus the session ID, and writes it to the manager's
 * socket. No reply is read here, and the dialog is closed only on the empty and failing paths.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.net.Socket;
import java.util.Arrays;

import logging.Logger;
import common.ProtocolMessage;

final class TopUpStatusTask extends AsyncTask{
    final TopUpLogReportActivity activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // try to (re)connect once before sending the request
        if (!activity.topUpManager.isConnected()) {
            activity.topUpManager.connect();
        }
        if (activity.topUpManager.isConnected()) {
            // An empty pending list sends nothing and closes the dialog without any failure
            // message.
            if (activity.pendingIds.length>0) {
                Socket socket = activity.topUpManager.getSocket();
                String[] topupIDs = activity.pendingIds;
                String sessionID = TopUpSession.sessionId;
                Logger.debug("sendCheckTopupStatusRequest  %s", Arrays.toString(topupIDs));
                ProtocolMessage protocolMessage = new ProtocolMessage(270);
                protocolMessage.init();
                // Each ID is added as its own field, so three pending IDs give three 784 fields
                // before the single session field.
                for (String pendingId : topupIDs) {
                    protocolMessage.addString(784, pendingId);
                }
                protocolMessage.addString(769, sessionID);
                // A failed write closes the progress dialog and shows the update-failed message.
                try {
                    socket.getOutputStream().write(ProtocolMessage.pack(protocolMessage.build()));
                    return null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Logger.error("while writing socket closed!!");
                    TopUpSession.progressDialog.dismiss();
                    activity.handler.post(new UpdateFailedToast(this));
                    return null;
                }
            } else {
                TopUpSession.progressDialog.dismiss();
                return null;
            }
        } else {
            // Reached when the reconnect attempt left the manager disconnected; the toast is
            // posted through the activity's handler rather than shown from this worker thread.
            TopUpSession.progressDialog.dismiss();
            activity.handler.post(new UpdateFailedToast(this));
            return null;
        }
    }

    TopUpStatusTask(TopUpLogReportActivity topUpLogReportActivity) {
        super();
        this.activity = topUpLogReportActivity;
    }

    @Override
    protected final void onPreExecute() {
        // The previous dialog is dismissed first, so TopUpSession.progressDialog must already be
        // non-null when execute() is called.
        TopUpSession.progressDialog.dismiss();
        TopUpSession.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        TopUpSession.progressDialog.setCancelable(true);
    }
}
