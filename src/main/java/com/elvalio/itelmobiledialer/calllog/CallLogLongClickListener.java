package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

/**
 * A long press on a call-log row opens the list's context menu for that row.
 */
final class CallLogLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        return v.showContextMenu();
    }
}
