package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

/**
 * Back on the "no SIM card" dialog closes the app as OK does.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final SignupActivityWithSMS activity;

    DialogCancelListener(SignupActivityWithSMS activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SignupActivityWithSMS.sendExitBroadcast(activity);
    }
}
