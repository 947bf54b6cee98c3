package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Goes back from the confirmation to the form, which keeps what was entered.
 */
final class BackButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    BackButtonListener(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MoneyTransferActivity) fragment.getActivity()).showInput("MoneyTransferConfirmFragment");
    }
}
