package listeners;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

/**
 * Opens the device's new-contact screen, as the "add contact" menu item does.
 */
public final class AddContactClickListener implements View.OnClickListener {
    private final ContactsFragment fragment;

    public AddContactClickListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
    }
}
