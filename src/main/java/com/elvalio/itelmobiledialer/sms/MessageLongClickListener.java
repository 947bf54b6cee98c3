package com.elvalio.itelmobiledialer.sms;

import android.view.View;

/**
 * A long press on a message opens the list's context menu for it: copy or delete.
 */
final class MessageLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return v.showContextMenu();
    }
}
