package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.TopUpDatabase;

/**
 * Loads the fragment's pages of the call log, newest first: every call, or only the missed ones.
 * Sets the fragment's itemCount to the rows loaded, and loads again when the call log changes.
 */
final class CallLogLoader extends CursorLoader {
    private final CallLogFragment fragment;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    CallLogLoader(CallLogFragment fragment, Context context) {
        // Its own query replaces CursorLoader's; CursorLoader closes the cursors it replaces or drops
        super(context, TopUpDatabase.CALLLOG_URI, null, null, null, null);
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = TopUpDatabase.getInstance(getContext())
                .getCallLogs(fragment.type == CallLogFragment.CallLogType.missed, fragment.pageNumber * 50);
        fragment.itemCount = cursor.getCount();
        cursor.registerContentObserver(observer);
        return cursor;
    }
}
