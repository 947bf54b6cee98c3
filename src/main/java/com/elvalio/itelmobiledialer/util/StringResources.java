package com.elvalio.itelmobiledialer.util;

/**
 * String resources for code that holds no Context.
 */
public final class StringResources {
    public static String getString(int resId) {
        return AppContextProvider.get().getString(resId);
    }
}
