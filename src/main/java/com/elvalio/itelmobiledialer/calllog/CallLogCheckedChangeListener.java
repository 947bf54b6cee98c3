package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * Keeps the fragment's selectedIds in step with a row's box.
 */
final class CallLogCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final CallLogFragment.CallLogAdapter adapter;

    CallLogCheckedChangeListener(CallLogFragment.CallLogAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The row view above the box holds the row's ViewHolder as its tag
        View row = button;
        while (!(row.getTag() instanceof CallLogFragment.ViewHolder)) {
            row = (View) row.getParent();
        }
        Long id = ((CallLogFragment.ViewHolder) row.getTag()).id;
        ArrayList<Long> selectedIds = adapter.fragment().selectedIds;
        selectedIds.remove(id);
        if (checked) {
            selectedIds.add(id);
        }
    }
}
