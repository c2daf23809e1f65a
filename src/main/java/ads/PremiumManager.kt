/*
 * Grants time-limited premium features in exchange for watching rewarded ads. For each feature it
 * stores an expiry timestamp and a prompted flag in AdPreferences. init must run first, because it
 * sets the context and preferences that loadAd dereferences. promptIfExpired picks a lapsed,
 * unprompted feature, loads an ad and opens showDialog. When the user earns the reward,
 * onRewardEarned calls applyReward to move the expiry forward. Companion fields rewardEarned and
 * dismissCallback connect the dialog to the full-screen callback, which drops the used ad so the
 * next load fetches a new one.
 */
package ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Date
import sg.melvora.sgnextbus.BuildConfig
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.SettingsActivity

class PremiumManager {
    /**
     * A non-null value makes loadAd hand it back at once instead of requesting; it is cleared on
     * load failure and on dismissal.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * True between starting a request and its load callback, so a second loadAd only swaps
     * handlers instead of issuing another request.
     */
    var loading: Boolean = false
    private var context: Context? = null
    private var preferences: AdPreferences? = null
    /**
     * Only the latest handlers are kept, so a loadAd call during a pending load replaces the
     * earlier caller's handlers.
     */
    private var loadedCallback: ((RewardedAd) -> Unit)? = null
    private var loadFailedCallback: ((LoadAdError) -> Unit)? = null

    /**
     * durationInSeconds is converted to milliseconds by applyReward; durationDisplayString only
     * fills the dialog message.
     */
    data class RewardedAdsConfig(val durationInSeconds: Long, val durationDisplayString: String)

    /**
     * Before this runs, preferences is null, so getExpiry returns null and isExpired reports every
     * feature as expired.
     */
    fun init(context: Context) {
        this.context = context
        this.preferences = AdPreferences(context)
        clearLegacyBusEtaNotification()
        AppLog.logger.logPromptStatus()
    }

    fun preload() {
        loadAd(null, null)
    }

    /**
     * Loads the rewarded ad and prompts the user for the first expired feature
     * that has not been prompted yet.
     */
    fun promptIfExpired(activity: Activity) {
        // Only prompt rewarded ad if any of feature is expired
        val foundAction = findPreferredAction()
        // The prompted flag is set only after showDialog returns, so the same lapse is not
        // prompted again until applyReward resets the flag.
        foundAction?.let { action ->
            AppLog.logger.debug(TAG, "${action.shortCode()} has expired and require prompting")
            loadAd(
                { rewardedAd -> showDialog(activity, action, rewardedAd, {}, null); storeActionEnabled(action, true) },
                null
            )
        }
    }

    /**
     * BACKGROUND_NOTIFICATIONS is checked before EXTENDS_ADS_FREE_PERIOD, so it wins when both
     * qualify.
     */
    private fun findPreferredAction(): PremiumFeature? {
        for (action in arrayOf(
            PremiumFeature.BACKGROUND_NOTIFICATIONS,
            PremiumFeature.EXTENDS_ADS_FREE_PERIOD
        )) {
            // A feature with no expiry from getExpiry has never been rewarded and is not prompted,
            // even though isExpired would call it expired.
            if (getExpiry(action) == null) {
                continue
            }
            if (isExpired(action) && !isActionEnabled(action)) {
                return action
            }
        }
        return null
    }

    /**
     * This reads the prompted flag that promptIfExpired sets and applyReward clears; it defaults
     * to false when preferences are unset.
     */
    private fun isActionEnabled(action: PremiumFeature): Boolean {
        return preferences?.getBoolean(action.promptedKey()) ?: false
    }

    private fun storeActionEnabled(action: PremiumFeature, enabled: Boolean) {
        preferences?.putBoolean(action.promptedKey(), enabled)
    }

    private fun clearLegacyBusEtaNotification() {
        // This is also true when no expiry was ever stored, so the notify_bus_eta preference is
        // switched off for users who never unlocked the feature.
        if (isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS)) {
            // Disable bus eta notification if premium expired
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            if (sp.getBoolean("notify_bus_eta", false)) {
                val editor = sp.edit()
                editor.putBoolean("notify_bus_eta", false)
                // commit writes synchronously, so the preference is off before init returns.
                editor.commit()
            }
        }
    }

    /**
     * The stored long is an epoch time in milliseconds written by storeActionExpiry.
     */
    fun getExpiry(action: PremiumFeature): Date? {
        preferences?.getLong(action.storageKey())?.let {
            return Date(it)
        }
        return null
    }

    fun isExpired(action: PremiumFeature): Boolean {
        val expiry = getExpiry(action)
        // Boundary example: with an expiry of 1000 ms and a current time of 1000 ms, the feature
        // counts as expired.
        return expiry == null || expiry.time <= Date().time
    }

    /**
     * Rewards stack on time still remaining. With a 300-second config (300000 ms) and an expiry 10
     * minutes ahead, the new expiry is 15 minutes ahead; if the feature has lapsed, the new expiry
     * is now plus 300000 ms. Each branch logs a different analytics event.
     */
    fun applyReward(action: PremiumFeature, config: RewardedAdsConfig, view: String) {
        val rewardTimeMs = config.durationInSeconds * 1000
        val expireAtWhenPremiumActive = getExpiry(action)?.takeIf { it.time >= Date().time }
        if (expireAtWhenPremiumActive != null) {
            val expiry = expireAtWhenPremiumActive.time + rewardTimeMs
            storeActionExpiry(Date(expiry), action)
            AnalyticsHelper.instance.logSpendVirtualCurrency(action, view)
        } else {
            val expiry = Date().time + rewardTimeMs
            storeActionExpiry(Date(expiry), action)
            AnalyticsHelper.instance.logSpendVirtualCurrencyItem(action, view)
        }
        // Clearing the prompted flag lets promptIfExpired offer this feature again once the new
        // expiry passes.
        storeActionEnabled(action, false)
        AppLog.logger.logPromptStatus()

        // Broadcast the updated ads-free period.
        when (action) {
            PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> {
                // The broadcast action string is the feature's short code; of the two features,
                // only the ads-free period is broadcast.
                val broadcastIntent = Intent(action.shortCode())
                context?.sendBroadcast(broadcastIntent)
            }
            else -> {
            }
        }
    }

    private fun storeActionExpiry(date: Date, action: PremiumFeature) {
        preferences?.putLong(action.storageKey(), date.time)
    }

    fun loadAd(
        onLoaded: ((RewardedAd) -> Unit)?,
        onLoadFailed: ((LoadAdError) -> Unit)?
    ) {
        // Store handlers for when loading finishes
        loadedCallback = onLoaded
        // The handlers are stored before the loading check, so a call during a pending load
        // redirects that load's result to the new handlers.
        loadFailedCallback = onLoadFailed
        if (loading) {
            AppLog.logger.debug(TAG, "Already loading ads, just set the callback handler")
            return
        }
        val ad = rewardedAd
        if (ad != null) {
            // Ad was already earlier loaded.
            onLoaded?.invoke(ad)
            return
        }
        loading = true
        val adRequest: AdRequest = AdRequest.Builder().build()
        // context!! requires init to have run; the ad unit id comes from string resources.
        RewardedAd.load(
            context!!, context?.getString(R.string.ADMOB_REWARDED_AD_UNIT_ID)!!,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AppLog.logger.debug(TAG, adError.message)
                    rewardedAd = null
                    loadFailedCallback?.invoke(adError)
                    // Resetting loading lets the next loadAd call retry from scratch.
                    loading = false
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    AppLog.logger.debug(TAG, "Ad was loaded.")
                    this@PremiumManager.rewardedAd = rewardedAd
                    // Prepare full screen callback
                    setupFullScreenCallback()
                    loadedCallback?.invoke(rewardedAd)
                    loading = false
                }
            })
    }

    private fun setupFullScreenCallback() {
        rewardedAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                AppLog.logger.debug(TAG, "Ad was shown.")
            }

            // rewardEarned is set to true by onRewardEarned; otherwise the dismissal is logged as
            // a cancellation.
            override fun onAdDismissedFullScreenContent() {
                if (rewardEarned == true) {
                    AppLog.logger.debug(TAG, "Ad was dismissed with rewards earned.")
                    AnalyticsHelper.instance.logRewardedAdEarned()
                } else {
                    AppLog.logger.debug(TAG, "Ad was dismissed without rewards.")
                    AnalyticsHelper.instance.logRewardedAdCancelled()
                }
                // Dropping the used ad forces the next loadAd to request a fresh one.
                rewardedAd = null
                rewardEarned = null
                dismissCallback?.invoke()
            }

            // On show failure the ad stays cached and dismissCallback is not invoked.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                AppLog.logger.debug(TAG, "Ad failed to show.")
                rewardEarned = null
            }
        })
    }


    /**
     * State shared by all callers: dismissCallback and rewardEarned are written by showDialog and
     * onRewardEarned and read by the full-screen callback.
     */
    companion object {
        private val TAG: String = "RewardsHelper"
        private val instance = PremiumManager()
        private var dismissCallback: (() -> Unit)? = null
        private var rewardEarned: Boolean? = null

        fun getInstance(): PremiumManager {
            return instance
        }

        fun getTag(): String {
            return TAG
        }

        fun showDialog(
            activity: Activity,
            action: PremiumFeature,
            rewardedAd: RewardedAd,
            onReward: (() -> Unit)?,
            onDismiss: (() -> Unit)?
        ) {
            // The analytics view name is taken from the activity type and falls back to "Unknown".
            var view = "Unknown"
            if (activity is MainActivity) {
                view = MainActivity.tag
            } else if (activity is SettingsActivity) {
                view = SettingsActivity.TAG
            }
            dismissCallback = onDismiss
            val rewardItem = rewardedAd.rewardItem
            // If the reward type cannot be parsed, no dialog is shown, but dismissCallback has
            // already been replaced with onDismiss.
            val config = parseRewardConfig(rewardItem, action) ?: return
            val layoutInflater: LayoutInflater = LayoutInflater.from(activity)
            @SuppressLint("InflateParams") val promptView: View =
                layoutInflater.inflate(R.layout.rewarded_ads_dialog, null)

            when (action) {
                PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> {
                    promptView.findViewById<TextView>(R.id.titleTextView).text =
                        activity.getString(R.string.extends_ads_free_period)
                    promptView.findViewById<TextView>(R.id.messageTextView).text =
                        "View an advertisement to stay Ads-Free for ${config.durationDisplayString}"
                }

                PremiumFeature.BACKGROUND_NOTIFICATIONS -> {
                    promptView.findViewById<TextView>(R.id.titleTextView).text =
                        activity.getString(R.string.unlock_background_notifications_period)
                    promptView.findViewById<TextView>(R.id.messageTextView).text =
                        "View an advertisement to unlock Background Notifications for ${config.durationDisplayString}"
                }

                else -> {}
            }
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setView(promptView)
            val alert = builder.show()
            rewardEarned = null // Make sure this is null after previous rewarded ad flow.

            // The dialog closes as soon as the ad starts; reward handling runs in the ad's
            // earned-reward listener.
            promptView.findViewById<Button>(R.id.watchAdButton).setOnClickListener {
                rewardedAd.show(activity) {
                    onRewardEarned(action, config, view, onReward, it)
                }
                alert.dismiss()
            }
            promptView.findViewById<Button>(R.id.cancelButton).setOnClickListener {
                // The cancel button invokes dismissCallback directly, because no ad was shown to
                // trigger the full-screen dismissal.
                dismissCallback?.invoke()
                alert.dismiss()
                AnalyticsHelper.instance.logRewardedAdPromptDismissed(action, view)
            }
            AnalyticsHelper.instance.logRewardedAdPromptShown(action, view)
        }

        private fun onRewardEarned(
            action: PremiumFeature,
            config: RewardedAdsConfig,
            view: String,
            onReward: (() -> Unit)?,
            it: RewardItem
        ) {
            AppLog.logger.debug(TAG, "User earned reward")
            // This is set before the ad is dismissed, so onAdDismissedFullScreenContent logs it as
            // earned.
            rewardEarned = true
            getInstance().applyReward(action, config, view)
            // Invoke reward callback immediately
            onReward?.invoke()
        }

        // Parse the reward item type field to obtain the feature reward.
        fun parseRewardConfig(rewardItem: RewardItem, action: PremiumFeature): RewardedAdsConfig? {
            when (action) {
                PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> {
                    // Debug builds ignore the ad's reward type and parse a fixed string built from
                    // the feature's short code.
                    val raw = if (BuildConfig.BUILD_TYPE == "debug") {
                        "${PremiumFeature.EXTENDS_ADS_FREE_PERIOD.shortCode()}:300:5 minutes"
                    } else rewardItem.type
                    PremiumFeature.parseConfig(raw, action)?.let {
                        return it
                    }
                }

                PremiumFeature.BACKGROUND_NOTIFICATIONS -> {
                    val raw = if (BuildConfig.BUILD_TYPE == "debug") {
                        "${PremiumFeature.BACKGROUND_NOTIFICATIONS.shortCode()}:300:5 minutes"
                    } else rewardItem.type
                    PremiumFeature.parseConfig(raw, action)?.let {
                        return it
                    }
                }

                else -> {
                    // Only the two features handled above yield a config; an unparseable string
                    // also falls through to the null at the end.
                    return null
                }
            }
            return null
        }
    }

}
