package com.elvalio.itelmobiledialer.topup;

import android.view.View;

/**
 * The form's back button does what the system Back does.
 */
final class MobileTopUpBackListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    MobileTopUpBackListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
