package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * OK on a message dialog. The dialog closes by itself; when the message ends the transfer
 * (stay is false: its result came or the wait timed out), the history is shown.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
    final Fragment fragment;
    final boolean stay;

    DialogOkListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
        this.stay = true;
    }

    DialogOkListener(MoneyTransferConfirmationFragment fragment, boolean stay) {
        this.fragment = fragment;
        this.stay = stay;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!stay) {
            ((MoneyTransferActivity) fragment.getActivity()).show(new MoneyTransferLogFragment());
        }
    }
}
