package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Starts the fragment's call-log loader once its list is in place.
 */
final class CallLogRunnable implements Runnable {
    private final CallLogFragment fragment;

    CallLogRunnable(CallLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
