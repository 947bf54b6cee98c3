package com.elvalio.itelmobiledialer.dialer;

import com.google.android.gms.ads.AdListener;

import logging.Logger;

/**
 * Settings' banner listener: it only logs how the load went.
 */
final class SettingsBannerListener extends AdListener {
    @Override
    public void onAdLoaded() {
        Logger.info("Settings banner loaded");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Logger.info("Settings banner failed to load: %s", errorCode);
    }
}
