/*
 * On a tap, looks the contact up in the adapter by id, switches the root activity to the dialer
 * and puts the contact's number into the dialer's field. Nothing happens when the adapter has no
 * such contact.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

import models.ContactInfo;

/**
 * A tap on a contact puts its number on the dial pad.
 */
final class ContactClickListener implements View.OnClickListener {
    private final ContactsFragment.ContactAdapter adapter;
    private final long contactId;

    ContactClickListener(ContactsFragment.ContactAdapter adapter, String displayName, long contactId, String photoUri) {
        this.adapter = adapter;
        this.contactId = contactId;
    }

    @Override
    public void onClick(View v) {
        ContactInfo contact = adapter.contactInfo(contactId);
        if (contact != null) {
            // The list runs in an activity hosted inside RootActivity, so the root is reached
            // through getParent.
            RootActivity rootActivity = (RootActivity) ((Activity) v.getContext()).getParent();
            rootActivity.switchToDialer();
            ((ITelMobileDialerGUI) rootActivity.getCurrentActivity()).setNumber(contact.number);
        }
    }
}
