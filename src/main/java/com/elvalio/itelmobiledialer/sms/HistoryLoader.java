package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.TopUpDatabase;

/**
 * Loads the activity's pages of the SMS history: each number's newest message, newest first.
 * Sets the activity's rowCount to the rows loaded, and loads again when the SMS rows change.
 */
final class HistoryLoader extends CursorLoader {
    private final SMSHistoryFragmentActivity activity;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    HistoryLoader(SMSHistoryFragmentActivity activity, Context context) {
        // Its own query replaces CursorLoader's; CursorLoader closes the cursors it replaces or drops
        super(context, TopUpDatabase.SMS_URI, null, null, null, null);
        this.activity = activity;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = TopUpDatabase.getInstance(getContext()).getSmsThreads(activity.pageCount * 50);
        activity.rowCount = cursor.getCount();
        cursor.registerContentObserver(observer);
        return cursor;
    }
}
