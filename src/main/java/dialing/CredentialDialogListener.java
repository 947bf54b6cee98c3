package dialing;

import android.content.DialogInterface;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

/**
 * "Yes" on the empty-credentials dialog: opens Settings on its own, where they are entered.
 */
public class CredentialDialogListener implements DialogInterface.OnClickListener {
    private final ITelMobileDialerGUI gui;

    public CredentialDialogListener(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gui.startActivity(new Intent(gui, SettingsActivity.class).putExtra("started_from", "dialer"));
    }
}
