package com.elvalio.itelmobiledialer.sms;

/**
 * After a load, shows the messages that were on screen before the older ones came in above them.
 */
final class SmsListRunnable implements Runnable {
    private final ShowSMSDetailsActivity activity;

    SmsListRunnable(ShowSMSDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.smsListView.setSelection(activity.loaderLimit);
    }
}
