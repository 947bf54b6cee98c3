package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the side index jumps the list to the section under the finger; the fragment's
 * gesture detector follows the drag from there.
 */
final class SideIndexTouchListener implements View.OnTouchListener {
    private final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ContactsFragment.sideIndexScrollX = event.getX();
            ContactsFragment.sideIndexScrollY = event.getY();
            fragment.scrollToSection();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.scrollText.setVisibility(View.INVISIBLE);
        }
        return fragment.gestureDetector.onTouchEvent(event);
    }
}
