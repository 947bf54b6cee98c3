// Stand-in for androidx's LocalBroadcastManager: hands on to support-v4's, so the whole app shares
// one bus. Delivery is posted to the main looper.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final android.support.v4.content.LocalBroadcastManager bus;

    private LocalBroadcastManager(android.support.v4.content.LocalBroadcastManager bus) {
        this.bus = bus;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(android.support.v4.content.LocalBroadcastManager.getInstance(context));
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        bus.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        bus.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return bus.sendBroadcast(intent);
    }
}
