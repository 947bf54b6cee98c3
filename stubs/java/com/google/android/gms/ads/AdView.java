// Stand-in for Google Mobile Ads' AdView: an empty view that fills no ad. Loading tells the
// listener at once that no ad came (ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int ERROR_CODE_NO_FILL = 3;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    // No ad is drawn, so the size is not kept
    public void setAdSize(AdSize adSize) {
    }

    // No ad is asked for, so the unit is not kept
    public void setAdUnitId(String adUnitId) {
    }
}
