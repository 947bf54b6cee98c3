package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.Loader;

import database.TopUpDatabase;

/**
 * Loads the stored transfers, newest first.
 */
final class MoneyTransferLoader extends Loader<Cursor> {

    MoneyTransferLoader(MoneyTransferLogFragment fragment, Context context) {
        super(context);
    }

    @Override
    public Cursor loadInBackground() {
        return TopUpDatabase.getInstance(getContext()).getTransfers();
    }
}
