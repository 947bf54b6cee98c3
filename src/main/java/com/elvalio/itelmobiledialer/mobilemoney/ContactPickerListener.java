/*
 * Starts the contacts app's phone-number picker on a click, so the fragment's onActivityResult
 * gets the chosen number under this listener's request code. The one-argument constructor uses
 * 12321, and the notification-number subclass passes 12323, so the fragment can tell the two picks
 * apart.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;

/**
 * Picks the transaction number from the contacts (request 12321); the fragment's
 * onActivityResult takes the result.
 */
class ContactPickerListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;
    private final int requestCode;

    ContactPickerListener(MoneyTransferInputFragment fragment) {
        this(fragment, 12321);
    }

    ContactPickerListener(MoneyTransferInputFragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), requestCode);
    }
}
