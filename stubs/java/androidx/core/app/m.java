// Stand-in for androidx's NotificationCompat.Builder (R8 name m): hands on to the platform's
// Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public final class m {
    // mActions; added to the notification when it is built
    public ArrayList<k_2> b = new ArrayList<>();
    private final Notification.Builder builder;

    public m(Context context, String channelId) {
        builder = new Notification.Builder(context, channelId);
    }

    // build
    public Notification a() {
        for (k_2 action : b) {
            builder.addAction(action.action);
        }
        return builder.build();
    }

    // setCategory(Notification.CATEGORY_CALL); R8 dropped the constant
    public m d() {
        builder.setCategory(Notification.CATEGORY_CALL);
        return this;
    }

    // setColor
    public m f(int argb) {
        builder.setColor(argb);
        return this;
    }

    // setContentIntent
    public m g(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    // setContentText
    public m h(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    // setContentTitle
    public m i(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    // setLargeIcon
    public m l(Bitmap icon) {
        builder.setLargeIcon(icon);
        return this;
    }

    // setLocalOnly(true); R8 dropped the constant
    public m m() {
        builder.setLocalOnly(true);
        return this;
    }

    // setOngoing(true); R8 dropped the constant
    public m o() {
        builder.setOngoing(true);
        return this;
    }

    // setOnlyAlertOnce(true); R8 dropped the constant
    public m p() {
        builder.setOnlyAlertOnce(true);
        return this;
    }

    // setPriority
    public m q(int priority) {
        builder.setPriority(priority);
        return this;
    }

    // setSmallIcon
    public m r(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    // setStyle
    public m s(l_2 style) {
        builder.setStyle(style.style);
        return this;
    }

    // setTicker
    public m t(CharSequence tickerText) {
        builder.setTicker(tickerText);
        return this;
    }

    // setVibrate
    public m u(long[] pattern) {
        builder.setVibrate(pattern);
        return this;
    }
}
