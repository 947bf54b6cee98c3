package com.elvalio.itelmobiledialer.dialer;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * A keypad key: plays the key's DTMF tone and adds its digit. A fully selected number is replaced
 * by the new digit.
 */
final class KeypadClickListener implements View.OnClickListener {
    private final ITelMobileDialerGUI gui;

    KeypadClickListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onClick(View key) {
        String digit = ((TextView) key.findViewById(R.id.textNumber)).getText().toString();
        int tone = digit.equals("*") ? ToneGenerator.TONE_DTMF_S : digit.equals("#") ? ToneGenerator.TONE_DTMF_P : digit.charAt(0) - '0';
        ITelMobileDialerGUI.clearIfAllSelected(gui);
        gui.playTone(tone);
        gui.appendDigits(digit);
    }
}
