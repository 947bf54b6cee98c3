/*
 * Collects the phone numbers of the device's active SIM subscriptions through SubscriptionManager,
 * for callers that need the user's own number.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * The device's SIM lines.
 */
public final class TelephonyInfo {
    private final Context context;

    private TelephonyInfo(Context context) {
        // Keeps the application context, so an instance never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    /**
     * One number per active SIM line that reports one, or null when none does or the phone
     * permission is missing.
     */
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            // Reading subscriptions needs the phone-state permission; without it a
            // SecurityException is thrown, caught below, and the method answers null.
            List<SubscriptionInfo> lines = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
            if (lines != null) {
                for (SubscriptionInfo line : lines) {
                    // Lines whose number is null or empty are skipped, so a dual-SIM phone with
                    // one unreported number gives a one-element list.
                    if (!TextUtils.isEmpty(line.getNumber())) numbers.add(line.getNumber());
                }
            }
        } catch (SecurityException e) {
            Logger.warning(e);
        }
        // An empty list becomes null, so callers test for null rather than for size.
        return numbers.isEmpty() ? null : numbers;
    }
}
