package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.loader.app.LoaderManager;

/**
 * Reloads the history once the new statuses are written.
 */
final class HistoryReloadRunnable implements Runnable {
    final MoneyTransferLogFragment fragment;

    HistoryReloadRunnable(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
    }
}
