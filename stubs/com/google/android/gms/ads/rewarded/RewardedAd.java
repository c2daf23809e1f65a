// Stand-in for Google Mobile Ads' RewardedAd: loads are answered by AdsStandIn; showing it earns
// the reward only when AdsStandIn.grantReward is set, then the ad is dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdsStandIn;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private final RewardItem rewardItem;
    private FullScreenContentCallback fullScreenContentCallback;

    RewardedAd(RewardItem rewardItem) {
        this.rewardItem = rewardItem;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdsStandIn.answer(() -> callback.onAdLoaded(new RewardedAd(new RewardItem(AdsStandIn.rewardType))),
                () -> callback.onAdFailedToLoad(AdsStandIn.noFill()));
    }

    public RewardItem getRewardItem() {
        return rewardItem;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * Ignores the activity and runs shown, reward and dismissed in one call; the SDK shows a
     * full-screen ad and calls these as the user watches.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
        if (AdsStandIn.grantReward) listener.onUserEarnedReward(rewardItem);
        if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
    }
}
