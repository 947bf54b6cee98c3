package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Static helpers shared by the screens.
 */
public final class ActivityUtil {
    public static String defaultCountryIso = "BD";
    public static String textValue = "";

    /**
     * Called by every screen right after super.onCreate: portrait only, and the soft keyboard
     * stays down until a field asks for it.
     */
    public static void prepareActivity(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /** No message of the operator announces a newer app version, so none is ever known. */
    public static boolean isUpdateAvailable() {
        return false;
    }

    /**
     * Opens the app's store page; the result comes back under requestCode.
     */
    public static void checkForUpdate(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Digits of the number in international form without "+": a "+" or "00" prefix is taken as
     * international, a leading 0 is the trunk prefix and is replaced by the calling code.
     */
    public static String formatNumberWithCountryCode(int callingCode, String number) {
        String code = String.valueOf(callingCode);
        String digits = number.replaceAll("\\D", "");
        if (number.trim().startsWith("+") || digits.startsWith(code)) return digits;
        if (digits.startsWith("00")) return digits.substring(2);
        return code + (digits.startsWith("0") ? digits.substring(1) : digits);
    }
}
