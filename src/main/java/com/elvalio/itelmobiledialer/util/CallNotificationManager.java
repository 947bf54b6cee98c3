/*
 * Builds and posts the app's notifications for the foreground service, chat messages, missed
 * calls, incoming calls and running calls on one channel named after the package. Each show method
 * looks up the contact name and photo for a number, falling back to the number itself and a
 * bundled person image. It stores them with a status text in shared fields through
 * setCallerDetails, then builds the notification from those fields, so each store must be followed
 * by its build before another show call changes the fields. Each kind of notification posts under
 * a fixed id, so posting again replaces the earlier one, and the cancel methods remove the
 * incoming, running and missed ones by those ids.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.call_world_43883.R;
import logging.Logger;

public final class CallNotificationManager {
    private static CallNotificationManager instance;
    private Context context;
    private NotificationManager notificationManager;
    private String channelId;
    private Bitmap defaultIcon;
    /**
     * Along with appName, statusText and largeIcon, set by setCallerDetails or
     * startForegroundNotification and read by the build methods.
     */
    private int iconResId;
    private String appName;
    private Spannable statusText;
    private Bitmap largeIcon = null;

    /**
     * Created on the first call; the context given then is kept and later arguments are ignored.
     */
    public static CallNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallNotificationManager(context);
        }
        return instance;
    }

    private CallNotificationManager(Context context) {
        this.context = context;
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        channelId = this.context.getPackageName();
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id has no effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.GREEN);
            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void setCallerDetails(String name, String status, Bitmap picture) {
        // The small icon is always favicon. The name becomes the title, the status the text, and
        // the picture the large icon; a null picture leaves the large icon off.
        iconResId = R.drawable.favicon;
        appName = name;
        largeIcon = picture;
        statusText = EmoticonUtil.toSpannable(context, status);
    }

    /**
     * Promotes the service to the foreground with a notification titled with the app name. It also
     * overwrites the shared fields, clearing largeIcon.
     */
    public void startForegroundNotification(Service service) {
        String contentText = context.getString(R.string.app_name);
        iconResId = R.drawable.favicon;
        appName = contentText;
        this.largeIcon = null;
        statusText = EmoticonUtil.toSpannable(context, "Application Running");
        Intent intent = new Intent(context, RootActivity.class).setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent;
        // From Android S a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there; older versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        mBuilder.setContentIntent(contentIntent).setSmallIcon(iconResId)
                .setContentTitle(contentText).setContentText(statusText);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));
        mBuilder.setLocalOnly(true);

        Notification n = mBuilder.build();
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        // startForeground needs a non-zero id; this one is separate from the ids used by the other
        // notifications.
        service.startForeground(10001, n);
    }

    /**
     * Posts under id 10002 through the missed-call builder with action 0. The contact name is the
     * title, and the message, after emoticon conversion, is the text.
     */
    public void showChatNotification(String phoneNumber, String message) {
        String phoneName = ContactLookup.getContactName(context, phoneNumber);
        if (phoneName == null)
            phoneName = phoneNumber;

        Bitmap photoBitmap = ContactLookup.getContactPhoto(context, phoneNumber);
        if (photoBitmap == null) photoBitmap = defaultIcon;
        photoBitmap = ImageUtil.toCircleBitmap(photoBitmap);
        // Uses the default person image if the circle conversion returned null.
        setCallerDetails(phoneName, EmoticonUtil.toSpannable(context, message).toString(), photoBitmap == null ? defaultIcon : photoBitmap);
        int notifyid = 10002;
        notificationManager.notify(notifyid, buildMissedCallNotification(0));
    }

    public void showMissedCallNotification(String phoneNumber) {
        String phoneName = ContactLookup.getContactName(context, phoneNumber);
        if (phoneName == null)
            phoneName = phoneNumber;

        Bitmap photoBitmap = ContactLookup.getContactPhoto(context, phoneNumber);
        if (photoBitmap == null) photoBitmap = defaultIcon;
        photoBitmap = ImageUtil.toCircleBitmap(photoBitmap);
        // The missed-call string is the title and the caller is the text, the reverse of the chat
        // layout.
        setCallerDetails(context.getString(R.string.missed_call), phoneName, photoBitmap == null ? defaultIcon : photoBitmap);
        int notifyid = 10003;
        notificationManager.notify(notifyid, buildMissedCallNotification(1));
    }

    public void showIncomingCallNotification(String phoneNumber) {
        String phoneName = ContactLookup.getContactName(context, phoneNumber);
        if (phoneName == null)
            phoneName = phoneNumber;

        Bitmap photoBitmap = ContactLookup.getContactPhoto(context, phoneNumber);
        if (photoBitmap == null) photoBitmap = defaultIcon;
        photoBitmap = ImageUtil.toCircleBitmap(photoBitmap);
        // Unlike the chat and missed-call paths, the circle result is passed as it is, so a null
        // result leaves no large icon.
        setCallerDetails(phoneName, context.getString(R.string.incoming_call), photoBitmap);
        int notifyid = 40006;
        int requestCode = 0;
        Notification n = buildIncomingCallNotification(new NotificationCompat.Builder(context, channelId), requestCode, phoneNumber);
        notificationManager.notify(notifyid, n);
    }

    public void showRunningCallNotification(String phoneNumber) {
        String phoneName = ContactLookup.getContactName(context, phoneNumber);
        if (phoneName == null)
            phoneName = phoneNumber;

        Bitmap photoBitmap = ContactLookup.getContactPhoto(context, phoneNumber);
        if (photoBitmap == null) photoBitmap = defaultIcon;
        photoBitmap = ImageUtil.toCircleBitmap(photoBitmap);
        setCallerDetails(phoneName, context.getString(R.string.ongoing_call), photoBitmap);
        int notifyid = 40007;
        int requestCode = 0;


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);

        Notification n = buildRunningCallNotification(mBuilder, requestCode, phoneNumber);

        // Adds the default lights on top of what the builder set.
        n.defaults |= Notification.DEFAULT_LIGHTS;

        notificationManager.notify(notifyid, n);
        Logger.debug("CustomNotification showRunningCallNotification() end");
    }

    /**
     * action 0 builds the chat notification and any other value builds the missed-call one. Both
     * open RootActivity, where CLEAR_TOP and SINGLE_TOP reuse an instance already in the task
     * rather than stacking a new one.
     */
    private Notification buildMissedCallNotification(int action) {
        PendingIntent contentIntent;
        Notification n;
        Intent intent;
        intent = new Intent(context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action == 0) {
            intent.putExtra("hi", "im");
        } else {
            intent.putExtra("missed", "missed");
        }

        // Intents that differ only in extras match the same PendingIntent, so chat (1001) and
        // missed-call (1002) taps each have a request code of their own, apart from the
        // foreground's 0; posting one then keeps the extras of the others.
        int requestCode = action == 0 ? 1001 : 1002;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // The branches differ only in whether a large icon is set.
        if (largeIcon != null) {
            mBuilder.setContentIntent(contentIntent).setLargeIcon(largeIcon).setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText)
                    .setTicker(appName + " : " + statusText);
        } else {
            mBuilder.setContentIntent(contentIntent).setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText)
                    .setTicker(appName + " : " + statusText);
        }
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));
        mBuilder.setLocalOnly(true);

        n = mBuilder.build();
        // Adds default sound and vibration, and AUTO_CANCEL removes the notification when it is
        // tapped.
        n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        n.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        return n;
    }

    /**
     * Adds two actions that both open CallFrameGUIActivity, with the app.intent.incoming_call
     * extra set to dismiss or accept. Request codes 1005 and 1004 keep the two PendingIntents
     * apart, since the intents differ only in extras. Tapping the body acts as accept.
     */
    private Notification buildIncomingCallNotification(NotificationCompat.Builder mBuilder, int requestCode, String phoneNumber) {
        PendingIntent dismissIntent;
        PendingIntent acceptIntent;
        Intent intent;
        intent = new android.content.Intent(context, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class);
        Intent intentAccept = new android.content.Intent(context, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("app.intent.incoming_call", "dismiss");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dismissIntent = PendingIntent.getActivity(context, 1005, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            dismissIntent = PendingIntent.getActivity(context, 1005, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        intentAccept.addFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intentAccept.putExtra("app.intent.incoming_call", "accept");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            acceptIntent = PendingIntent.getActivity(context, 1004, intentAccept, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            acceptIntent = PendingIntent.getActivity(context, 1004, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification n;
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon).setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText);

        } else {
            mBuilder.setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText);
        }

        mBuilder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), dismissIntent);
        mBuilder.addAction(R.drawable.ic_call, context.getString(R.string.accept_button), acceptIntent);
        mBuilder.setContentIntent(acceptIntent);
        mBuilder.setOngoing(true);
        // Re-posting under the same id updates the content without sounding again.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));

        Logger.debug("buildIncomingCallNotification()");
        mBuilder.setPriority(Notification.PRIORITY_LOW);
        // setCategory is applied only from Lollipop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_CALL);
        }
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(appName);
        bigTextStyle.bigText(statusText);
        mBuilder.setStyle(bigTextStyle);

        n = mBuilder.build();

        Logger.debug("buildIncomingCallNotification()");
        return n;
    }

    /**
     * Follows the same pattern with request codes 1006 and 1007 and the app.intent.running_call
     * extra. Only the dismiss action is shown as a button; the accept intent opens the call screen
     * when the body is tapped.
     */
    private Notification buildRunningCallNotification(NotificationCompat.Builder mBuilder, int requestCode, String phoneNumber) {
        PendingIntent dismissIntent;
        PendingIntent acceptIntent;
        Intent intent;
        intent = new android.content.Intent(context, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class);
        Intent intentAccept = new android.content.Intent(context, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class);
        intentAccept.addFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intentAccept.putExtra("app.intent.running_call", "accept");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            acceptIntent = PendingIntent.getActivity(context, 1006, intentAccept, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            acceptIntent = PendingIntent.getActivity(context, 1006, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra("app.intent.running_call", "dismiss");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dismissIntent = PendingIntent.getActivity(context, 1007, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            dismissIntent = PendingIntent.getActivity(context, 1007, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification n1;
        if (largeIcon != null) {
            mBuilder.setLargeIcon(largeIcon).setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText);
        } else {
            mBuilder.setSmallIcon(iconResId)
                    .setContentTitle(appName).setContentText(statusText);
        }

        mBuilder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), dismissIntent);

        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(acceptIntent);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setColor(context.getResources().getColor(R.color.appGreen));
        // A pattern of one zero-length delay, so the notification does not vibrate.
        mBuilder.setVibrate(new long[]{0});

        mBuilder.setPriority(Notification.PRIORITY_LOW);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(Notification.CATEGORY_CALL);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(appName);
        bigTextStyle.bigText(statusText);
        mBuilder.setStyle(bigTextStyle);

        n1 = mBuilder.build();

        return n1;
    }

    /**
     * Uses the same id as showIncomingCallNotification, so only that notification is removed.
     */
    public void cancelIncomingCallNotification() {
        notificationManager.cancel(40006);
    }

    /**
     * Matches the id posted by showRunningCallNotification.
     */
    public void cancelRunningCallNotification() {
        notificationManager.cancel(40007);
    }

    /**
     * Matches the missed-call id; the chat notification under 10002 is not affected.
     */
    public void cancelMissedCallNotification() {
        notificationManager.cancel(10003);
    }
}
