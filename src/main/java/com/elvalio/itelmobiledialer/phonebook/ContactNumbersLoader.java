package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import androidx.loader.content.CursorLoader;

/**
 * Loads the device's phone numbers as rows of _id (the contact's id), number, presencestate and
 * presencenote, and again when the contacts change. CursorLoader closes the cursors it replaces.
 */
final class ContactNumbersLoader extends CursorLoader {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    ContactNumbersLoader(ContactsFragment fragment, Context context) {
        super(context, Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.CONTACT_PRESENCE, Phone.CONTACT_STATUS}, null, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        MatrixCursor numbers = new MatrixCursor(new String[]{"_id", "number", "presencestate", "presencenote"});
        Cursor phones = super.loadInBackground();
        if (phones != null) {
            while (phones.moveToNext()) {
                numbers.addRow(new Object[]{phones.getLong(0), phones.getString(1), phones.getInt(2), phones.getString(3)});
            }
            phones.close();
        }
        numbers.setNotificationUri(getContext().getContentResolver(), Phone.CONTENT_URI);
        numbers.registerContentObserver(observer);
        return numbers;
    }
}
