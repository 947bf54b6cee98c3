package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.view.View;

/**
 * OK on the "no SIM card" dialog: sign-up cannot go on without a SIM, so the app closes.
 */
final class DialogConfirmClickListener implements View.OnClickListener {

    private final SignupActivityWithSMS activity;
    private final Dialog dialog;

    DialogConfirmClickListener(SignupActivityWithSMS activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        SignupActivityWithSMS.sendExitBroadcast(activity);
    }
}
