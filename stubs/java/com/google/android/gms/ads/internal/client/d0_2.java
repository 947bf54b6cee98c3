// Stand-in for Google Mobile Ads' MobileAds set-up (R8 name d0_2): there is no ad service to
// start, so initialising reports completion at once.
package com.google.android.gms.ads.internal.client;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class d0_2 {
    private static final d0_2 instance = new d0_2();

    private d0_2() {
    }

    public static d0_2 e() {
        return instance;
    }

    // MobileAds.initialize
    public void j(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
