/*
 * A CursorLoader over the contacts provider that returns the id, display name and thumbnail URI of
 * starred contacts.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.provider.ContactsContract.Contacts;

import androidx.loader.content.CursorLoader;

/**
 * Loads the starred contacts that have a phone number, by name.
 */
final class FavoriteContactsLoader extends CursorLoader {
    FavoriteContactsLoader(ContactsFragment fragment, Context context) {
        // A row is kept only if it has a phone number and a non-empty name; rows are sorted by
        // name in the locale's collation.
        super(context, Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI},
                Contacts.STARRED + "=1 AND " + Contacts.HAS_PHONE_NUMBER + "=1 AND " + Contacts.DISPLAY_NAME + " != ''",
                null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }
}
