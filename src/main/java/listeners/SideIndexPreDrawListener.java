package listeners;

import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;

/**
 * Redraws the contacts' side index before a frame when the fragment has asked for it.
 */
public final class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final ContactsFragment fragment;

    public SideIndexPreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreDraw() {
        ContactsFragment.drawSideIndex(fragment);
        return true;
    }
}
