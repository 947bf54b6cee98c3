// Stand-in for androidx's NotificationCompat.BigTextStyle (R8 name l_2): holds the platform's
// Notification.BigTextStyle.
package androidx.core.app;

import android.app.Notification;

public final class l_2 {
    final Notification.BigTextStyle style = new Notification.BigTextStyle();

    // bigText
    public l_2 c(CharSequence text) {
        style.bigText(text);
        return this;
    }

    // setBigContentTitle
    public l_2 d(CharSequence title) {
        style.setBigContentTitle(title);
        return this;
    }
}
