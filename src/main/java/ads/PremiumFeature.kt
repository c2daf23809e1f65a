package ads

/**
 * Features unlocked for a while by watching a rewarded ad. A reward's type reads
 * "shortCode:seconds:display text", for example "AF:300:5 minutes".
 */
enum class PremiumFeature(private val code: String) {
    EXTENDS_ADS_FREE_PERIOD("AF"),
    BACKGROUND_NOTIFICATIONS("BN");

    fun shortCode(): String = code

    /** Preference key of the flag set once this feature's expiry has been prompted. */
    fun promptedKey(): String = "${code}_prompted"

    /** Preference key of this feature's expiry time in milliseconds. */
    fun storageKey(): String = "${code}_expiry"

    companion object {
        /** Null unless raw has three parts, the feature's short code and a whole number of seconds. */
        fun parseConfig(raw: String, action: PremiumFeature): PremiumManager.RewardedAdsConfig? {
            val parts = raw.split(":", limit = 3)
            if (parts.size != 3 || parts[0] != action.shortCode()) return null
            val seconds = parts[1].toLongOrNull() ?: return null
            return PremiumManager.RewardedAdsConfig(seconds, parts[2])
        }
    }
}
