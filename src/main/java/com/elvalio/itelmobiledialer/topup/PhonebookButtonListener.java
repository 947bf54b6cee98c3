package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactNumberPicker;

/**
 * Picks the number to top up from the contacts; onActivityResult takes request 12321.
 */
final class PhonebookButtonListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    PhonebookButtonListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ContactNumberPicker.getInstance().pickContact(activity, 12321);
    }
}
