package dialing;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.mobiledialer.call_world_43883.R;

/**
 * The dial pad's start-up check, run once 10 s after it opens: it asks for a missing operator
 * code (dialog 3), then for missing credentials (dialog 13), then reports a missing network
 * (dialog 12).
 */
public class DelayedDialerTask implements Runnable {
    private final ITelMobileDialerGUI gui;

    public DelayedDialerTask(ITelMobileDialerGUI gui) {
        this.gui = gui;
    }

    @Override
    public void run() {
        if (gui.isFinishing()) return;
        SharedPreferences prefs = gui.prefs2;
        NetworkInfo network = gui.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (prefs.getString("op_code", "").length() == 0 && gui.getString(R.string.opcode).length() == 0) {
            gui.showDialog(3);
        } else if (prefs.getString("username", "").length() == 0 || prefs.getString("password", "").length() == 0) {
            gui.showDialog(13);
        } else if (network == null || !network.isConnected()) {
            gui.showDialog(12);
        }
    }
}
