package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A tap on a call-log row ticks its box in edit mode, and otherwise puts the number on the dial pad.
 */
final class CallLogClickListener implements View.OnClickListener {
    private final CallLogFragment.CallLogAdapter adapter;
    private final String number;
    private final CallLogFragment.ViewHolder holder;

    CallLogClickListener(CallLogFragment.CallLogAdapter adapter, String number, CallLogFragment.ViewHolder holder) {
        this.adapter = adapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The box shows only in edit mode
        if (holder.checkBox.getVisibility() == View.VISIBLE) {
            holder.checkBox.toggle();
        } else {
            CallLogFragment.dialNumber(adapter.fragment(), number);
        }
    }
}
