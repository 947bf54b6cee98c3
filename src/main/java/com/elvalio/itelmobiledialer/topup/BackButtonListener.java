package com.elvalio.itelmobiledialer.topup;

import android.view.View;

/**
 * Leaves the confirm screen without a result, so the top-up form stays open.
 */
final class BackButtonListener implements View.OnClickListener {
    final ConfirmTopUpActivity activity;

    BackButtonListener(ConfirmTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
