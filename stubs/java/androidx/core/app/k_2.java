// Stand-in for androidx's NotificationCompat.Action (R8 name k_2): holds the platform's
// Notification.Action.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;

public final class k_2 {
    final Notification.Action action;

    public k_2(int icon, CharSequence title, PendingIntent intent) {
        action = new Notification.Action(icon, title, intent);
    }
}
