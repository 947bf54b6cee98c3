package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Lets the user pick a phone number from the device's contacts.
 */
public final class ContactNumberPicker {
    private static final ContactNumberPicker instance = new ContactNumberPicker();

    private ContactNumberPicker() {
    }

    public static ContactNumberPicker getInstance() {
        return instance;
    }

    /** Opens the contacts' phone numbers; the picked one comes back to onActivityResult. */
    public void pickContact(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), requestCode);
    }

    /** The number of the picked phone entry, or null. */
    public String getPhoneNumber(Context context, Uri uri) {
        return ContactLookup.queryString(context, uri, Phone.NUMBER);
    }
}
