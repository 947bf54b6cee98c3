package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.TopUpDatabase;

/**
 * Loads the stored top-ups, newest first, and loads them again when they change (a new top-up,
 * a status check written).
 */
final class TopUpLogLoader extends CursorLoader {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    TopUpLogLoader(TopUpLogReportActivity owner, Context context) {
        // Its own query replaces CursorLoader's; CursorLoader closes the cursors it replaces or drops
        super(context, TopUpDatabase.TOPUP_URI, null, null, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = TopUpDatabase.getInstance(getContext()).getTopUps();
        cursor.registerContentObserver(observer);
        return cursor;
    }
}
