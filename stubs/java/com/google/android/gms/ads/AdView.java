// Stand-in for Google Mobile Ads' AdView: an empty view that fills no ad. Loading tells the
// listener at once that no ad came (ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import m2.c_2;
import m2.d_2;

public class AdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // loadAd
    public void b(c_2 adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    // setAdListener
    public void e(AdListener listener) {
        adListener = listener;
    }

    // setAdSize; no ad is drawn, so the size is not kept
    public void f(d_2 adSize) {
    }

    // setAdUnitId; no ad is asked for, so the unit is not kept
    public void g(String adUnitId) {
    }
}
