// Stand-in for Google Mobile Ads' banner AdView: an empty view whose loads are answered by
// AdsStandIn.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * The unit ID and the size (below) accept a second value here; the SDK's AdView throws
     * IllegalStateException when either is set twice.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdsStandIn.answer(() -> {
            if (adListener != null && !destroyed) adListener.onAdLoaded();
        }, () -> {
            if (adListener != null && !destroyed) adListener.onAdFailedToLoad(AdsStandIn.noFill());
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
