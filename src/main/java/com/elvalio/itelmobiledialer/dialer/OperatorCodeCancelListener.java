package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Cancelling the operator code dialog leaves the app: it cannot connect without a code.
 */
final class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {
    private final ITelMobileDialerGUI gui;

    OperatorCodeCancelListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ITelMobileDialerGUI.exitApp(gui);
    }
}
