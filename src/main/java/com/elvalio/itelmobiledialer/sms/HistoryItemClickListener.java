package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * A tap on a history row ticks its box in edit mode, and otherwise opens the number's thread.
 */
final class HistoryItemClickListener implements View.OnClickListener {
    private final String number;

    HistoryItemClickListener(SMSHistoryFragmentActivity.HistoryAdapter adapter, String number, String content, long type, long date) {
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        SMSHistoryFragmentActivity.HistoryViewHolder holder = (SMSHistoryFragmentActivity.HistoryViewHolder) v.getTag();
        // The box shows only in edit mode
        if (holder.selectCheckBox.getVisibility() == View.VISIBLE) {
            holder.selectCheckBox.toggle();
        } else {
            Context context = v.getContext();
            context.startActivity(new Intent(context, ShowSMSDetailsActivity.class).putExtra("number", number));
        }
    }
}
