package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK on the operator code dialog: an empty code asks again; a code is stored as "op_code" and
 * the connection is retried with it.
 */
final class OperatorCodeListener implements DialogInterface.OnClickListener {
    private final ITelMobileDialerGUI gui;
    private final EditText input;

    OperatorCodeListener(ITelMobileDialerGUI gui, EditText input) {
        this.gui = gui;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String code = input.getText().toString().trim();
        if (code.length() == 0) {
            // Posted, so it runs after the dialog's own dismissal for this click.
            gui.handler.post(new Runnable() {
                @Override
                public void run() {
                    gui.showDialog(3);
                }
            });
            return;
        }
        gui.prefs2.edit().putString("op_code", code).commit();
        ITelMobileDialerGUI.retryConnection(gui);
    }
}
