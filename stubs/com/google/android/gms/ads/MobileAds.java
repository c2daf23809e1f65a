// Stand-in for Google Mobile Ads' MobileAds entry point.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static boolean initialized;

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Ignored here; the SDK applies it, test device IDs included, to later requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
