package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.ArrayList;

/**
 * The emoticons of the SMS screens: the pad's items, and texts with their shortcuts shown as
 * images.
 */
public final class EmoticonUtil {
    public static final ArrayList<EmoticonItem> emoticonPadItems = new ArrayList<>();

    static {
        String[] shortcuts = {":)", ":(", ":D", ";)", ":P", "<3"};
        int[] icons = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_laugh, R.drawable.emo_wink,
                R.drawable.emo_tongue, R.drawable.emo_heart};
        for (int i = 0; i < shortcuts.length; i++) {
            emoticonPadItems.add(new EmoticonItem(i, shortcuts[i], icons[i]));
        }
    }

    private EmoticonUtil() {
    }

    /** The text with each emoticon shortcut in it shown as the emoticon's image. */
    public static Spannable toSpannable(Context context, String text) {
        SpannableString spannable = new SpannableString(text);
        for (EmoticonItem item : emoticonPadItems) {
            int length = item.shortcut.length();
            for (int start = text.indexOf(item.shortcut); start >= 0; start = text.indexOf(item.shortcut, start + length)) {
                spannable.setSpan(new ImageSpan(context, item.iconResId), start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
