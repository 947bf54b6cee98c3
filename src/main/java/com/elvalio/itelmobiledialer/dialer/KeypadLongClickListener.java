package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * A long press on "0" adds its letter label "+"; other keys are left to their click.
 */
final class KeypadLongClickListener implements View.OnLongClickListener {
    private final ITelMobileDialerGUI gui;

    KeypadLongClickListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public boolean onLongClick(View key) {
        if (!((TextView) key.findViewById(R.id.textNumber)).getText().toString().equals("0")) {
            return false;
        }
        ITelMobileDialerGUI.clearIfAllSelected(gui);
        gui.appendDigits(((TextView) key.findViewById(R.id.textLetter)).getText().toString());
        return true;
    }
}
