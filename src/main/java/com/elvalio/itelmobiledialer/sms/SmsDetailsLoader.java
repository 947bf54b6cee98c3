package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.TopUpDatabase;

/**
 * Loads the newest messages of the thread's number, oldest first: 20 more than the last load
 * brought. Sets the activity's requestedCount to the rows loaded, and loads again when the SMS rows
 * change.
 */
final class SmsDetailsLoader extends CursorLoader {
    private final ShowSMSDetailsActivity activity;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    SmsDetailsLoader(ShowSMSDetailsActivity activity, Context context) {
        // Its own query replaces CursorLoader's; CursorLoader closes the cursors it replaces or drops
        super(context, TopUpDatabase.SMS_URI, null, null, null, null);
        this.activity = activity;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = TopUpDatabase.getInstance(getContext())
                .getSms(ShowSMSDetailsActivity.currentNumber, activity.requestedCount + 20);
        activity.requestedCount = cursor.getCount();
        cursor.registerContentObserver(observer);
        return cursor;
    }
}
