package com.elvalio.itelmobiledialer.util;

/**
 * One emoticon: its place in the pad, the text that stands for it and its image.
 */
public final class EmoticonItem {
    public final int index;
    public final String shortcut;
    public final int iconResId;

    EmoticonItem(int index, String shortcut, int iconResId) {
        this.index = index;
        this.shortcut = shortcut;
        this.iconResId = iconResId;
    }
}
