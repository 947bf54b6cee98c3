package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the account types of the transaction type chosen.
 */
final class TransactionTypeSelectionListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    TransactionTypeSelectionListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A type other than the saved one ends the restore, so its account types start at the first.
        if (position != ((MoneyTransferActivity) fragment.getActivity()).transactionTypePosition) fragment.restoringState = false;
        fragment.populateAccountTypes(parent.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
