package com.elvalio.itelmobiledialer.sms;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Keeps the activity's selectedNumbers in step with a row's box.
 */
final class HistoryItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    HistoryItemCheckListener(SMSHistoryFragmentActivity.HistoryAdapter adapter) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The row view above the box holds the row's holder as its tag
        View row = button;
        while (!(row.getTag() instanceof SMSHistoryFragmentActivity.HistoryViewHolder)) {
            row = (View) row.getParent();
        }
        String number = ((SMSHistoryFragmentActivity.HistoryViewHolder) row.getTag()).number;
        ArrayList<String> selectedNumbers = ((SMSHistoryFragmentActivity) button.getContext()).selectedNumbers;
        selectedNumbers.remove(number);
        if (checked) {
            selectedNumbers.add(number);
        }
    }
}
