package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import database.TopUpDatabase;

/**
 * Loads the stored transfers, newest first.
 */
final class MoneyTransferLoader extends CursorLoader {

    MoneyTransferLoader(MoneyTransferLogFragment fragment, Context context) {
        // Its own query replaces CursorLoader's; CursorLoader closes the cursors it replaces or drops
        super(context, null, null, null, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        return TopUpDatabase.getInstance(getContext()).getTransfers();
    }
}
