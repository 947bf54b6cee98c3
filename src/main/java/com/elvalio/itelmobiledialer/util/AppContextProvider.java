package com.elvalio.itelmobiledialer.util;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: it holds the application context for helpers that have none passed in.
 */
public final class AppContextProvider extends Application {
    private static Context context;

    public static Context get() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
