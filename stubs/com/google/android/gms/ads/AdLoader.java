// Stand-in for Google Mobile Ads' native AdLoader.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public final class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(NativeAd.OnNativeAdLoadedListener nativeListener, AdListener adListener) {
        this.nativeListener = nativeListener;
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdsStandIn.answer(() -> {
            if (nativeListener != null) nativeListener.onNativeAdLoaded(new NativeAd());
            if (adListener != null) adListener.onAdLoaded();
        }, () -> {
            if (adListener != null) adListener.onAdFailedToLoad(AdsStandIn.noFill());
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * Context and ad unit ID are ignored; the SDK's builder uses them to make the request.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeListener, adListener);
        }
    }
}
