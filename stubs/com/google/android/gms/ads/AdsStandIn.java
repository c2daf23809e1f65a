// Control of the Google Mobile Ads stand-in (play-services-ads is not served). Every request
// answers "no fill" unless a test's own call sets fill; a rewarded ad grants its reward only when
// a test's own call sets grantReward. Nothing in the app sets either.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdsStandIn {
    public static volatile boolean fill;
    public static volatile boolean grantReward;
    /** The reward item's type handed out with a filled rewarded ad. */
    public static volatile String rewardType = "";
    public static volatile int requests;

    private AdsStandIn() {
    }

    public static void answer(Runnable filled, Runnable noFill) {
        requests++;
        new Handler(Looper.getMainLooper()).post(fill ? filled : noFill);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.");
    }
}
