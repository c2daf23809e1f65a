// Stand-in for Google Mobile Ads' RewardItem.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    private final String type;

    public RewardItem(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
