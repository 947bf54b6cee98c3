/*
 * Opens the transfer form from the history. Passing "MoneyTransferReportFragment" makes showInput
 * give the form no saved state, so every field starts empty.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Opens an empty form for a new transfer.
 */
final class NewTransferClickListener implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    NewTransferClickListener(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MoneyTransferActivity) fragment.getActivity()).showInput("MoneyTransferReportFragment");
    }
}
