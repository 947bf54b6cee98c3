package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import database.TopUpDatabase;

/**
 * Loads the stored top-ups, newest first, and loads them again after each status check: the
 * reload is posted so it runs once the screen's own receiver has written the new statuses.
 */
final class TopUpLogLoader extends Loader<Cursor> {
    final TopUpLogReportActivity owner;
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            owner.handler.post(TopUpLogLoader.this::onContentChanged);
        }
    };

    TopUpLogLoader(TopUpLogReportActivity owner, Context context) {
        super(context);
        this.owner = owner;
        ContextCompat.registerReceiver(getContext(), statusReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public Cursor loadInBackground() {
        return TopUpDatabase.getInstance(getContext()).getTopUps();
    }

    @Override
    protected void onReset() {
        super.onReset();
        getContext().unregisterReceiver(statusReceiver);
    }
}
