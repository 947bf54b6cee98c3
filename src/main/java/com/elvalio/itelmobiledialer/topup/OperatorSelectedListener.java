/*
 * Hands the operator spinner's selected text to MobileTopUpActivity.loadServiceTypes on each
 * selection; nothing happens when the selection clears.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

/**
 * Fills the service types of the operator chosen in the operator spinner.
 */
final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSelectedListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The operator goes by its shown name rather than its position, as ContinueButtonListener
        // also matches operators by name.
        MobileTopUpActivity.loadServiceTypes(activity, parent.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
