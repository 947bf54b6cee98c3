/*
 * Validates the money transfer input form when the confirm button is tapped. It copies the account
 * number, amount text and notification number from the fragment's inputs into the fragment's
 * fields, and accepts the form only when the transaction type list is non-empty, the account
 * number is non-empty and the amount parses to a non-zero number. On success it starts the
 * fragment's AmountRequestTask if the shared connection reports connected, and ConnectTask
 * otherwise. On failure it highlights only the first failing input, resets the other inputs'
 * backgrounds and shows a matching error dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.call_world_43883.R;

final class ConfirmClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    ConfirmClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Each failed check only clears this flag, so a later passing check can never restore it.
        boolean isOkay = true;

        if (fragment.transactionTypes.size() == 0)
            isOkay = false;

        // The value is stored on the fragment even when validation fails, so the fragment always
        // holds what the latest click read.
        fragment.accountNumber = fragment.transactionNumberInput.getText().toString();

        if (fragment.accountNumber.length() == 0)
            isOkay = false;

        fragment.amountText = fragment.amountInput.getText().toString();

        if (fragment.amountText.length() != 0) {
            try {
                boolean isZero;

                // "0", "0.00" and "-0" all count as zero. amountCheck becomes 0 for zero, 1 for
                // any other number and -1 when parsing fails. An empty amount leaves it unchanged.
                if (Float.parseFloat(fragment.amountText) == 0.0) {
                    isZero = true;
                } else {
                    isZero = false;
                }

                // An earlier failure stays a failure, and a zero amount adds one.
                if (!isOkay || isZero) {
                    isOkay = false;
                }

                // amountCheck is kept on the fragment so the error branches below can tell a zero
                // amount from an unparsable one. For example, "abc" throws, sets -1 and, if the
                // type and account are fine, ends in the invalid_amount dialog.
                if (isZero)
                    fragment.amountCheck = 0;
                else
                    fragment.amountCheck = 1;
            } catch (NumberFormatException e) {
                fragment.amountCheck = -1;
                isOkay = false;
            }
        } else {
            isOkay = false;
        }

        // Read before branching, so it is stored whether or not the form passes.
        fragment.notificationNumber = fragment.notificationNumberInput.getText().toString();

        // Network work starts only when every check passed.
        if (isOkay) {
            if (MoneyTransferActivity.connection.isConnected()) {
                fragment.new AmountRequestTask().execute();
            } else {
                fragment.new ConnectTask().execute();
            }
        } else {
            // The branches run in a fixed order: transaction type, account number, empty amount,
            // zero amount, unparsable amount. For example, an empty account number together with
            // an empty amount shows only give_account_number.
            if (fragment.transactionTypes.size() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.transactionTypeSpinner.requestFocus();

                // Resetting the other inputs clears any error background left by an earlier click.
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);

                MoneyTransferInputFragment.showErrorDialog(fragment, fragment.getString(R.string.not_available));
            } else if (fragment.accountNumber.length() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.accountNumberHolder.requestFocus();
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);

                MoneyTransferInputFragment.showErrorDialog(fragment, fragment.getString(R.string.give_account_number));
            } else if (fragment.amountText.length() == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();

                MoneyTransferInputFragment.showErrorDialog(fragment, fragment.getString(R.string.give_amount));
            } else if (fragment.amountCheck == 0) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();

                MoneyTransferInputFragment.showErrorDialog(fragment, fragment.getString(R.string.zero_amount_alert));
            } else if (fragment.amountCheck == -1) {
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();

                MoneyTransferInputFragment.showErrorDialog(fragment, fragment.getString(R.string.invalid_amount));
            }
        }
    }
}
