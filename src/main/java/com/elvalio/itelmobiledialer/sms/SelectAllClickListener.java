/*
 * Rebuilds the activity's selectedNumbers from the select-all box: it clears them first, then, if
 * the box is checked, adds each loaded row's number, and finally redraws the list.
 */
package com.elvalio.itelmobiledialer.sms;

import android.view.View;

/**
 * The select-all box selects the number of every loaded history row, or none.
 */
final class SelectAllClickListener implements View.OnClickListener {
    private final SMSHistoryFragmentActivity activity;

    SelectAllClickListener(SMSHistoryFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.selectedNumbers.clear();
        if (activity.selectAllCheckBox.isChecked()) {
            // Stops at rowCount, which HistoryLoader sets to the rows it loaded, or earlier if the
            // cursor cannot reach position i.
            for (int i = 0; i < activity.rowCount && activity.cursor.moveToPosition(i); i++) {
                activity.selectedNumbers.add(activity.cursor.getString(activity.cursor.getColumnIndex("number")));
            }
        }
        activity.historyAdapter.notifyDataSetChanged();
    }
}
