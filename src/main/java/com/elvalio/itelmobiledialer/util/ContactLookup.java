package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

/**
 * Looks a number up in the device's contacts.
 */
public final class ContactLookup {
    private ContactLookup() {
    }

    /** The name of the contact with this number, or null. */
    public static String getContactName(Context context, String number) {
        return lookup(context, number, PhoneLookup.DISPLAY_NAME);
    }

    /** The thumbnail photo of the contact with this number, or null. */
    public static Bitmap getContactPhoto(Context context, String number) {
        String photoUri = lookup(context, number, PhoneLookup.PHOTO_THUMBNAIL_URI);
        if (photoUri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.warning(e);
            return null;
        }
    }

    private static String lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        return queryString(context, Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), column);
    }

    /** The column of the first row the uri gives, or null. */
    static String queryString(Context context, Uri uri, String column) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
