/*
 * Shows a settings screen holding a notification-settings fragment, two rows that each unlock a
 * PremiumFeature by watching a rewarded ad, and labels for the app and database versions. onCreate
 * sets up the layout and each row: the row's button, expiry label and progress bar are looked up,
 * the bar is hidden, and the label and button title are filled from PremiumManager's state. A tap
 * calls requestRewardedAd, which shows that row's bar and loads an ad. On load or failure the bar
 * is hidden again. After the dialog succeeds, the row is re-read; for background notifications the
 * fragment is refreshed too. The view fields stay null until the init methods run, and the label
 * updates use safe calls, so they do nothing to labels before then.
 */
package sg.melvora.sgnextbus.activity

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.fragment.NotificationSettingsFragment
import ads.AdPreferences
import ads.AppLog
import ads.DBModelHelper
import ads.PremiumFeature
import ads.PremiumManager
import sg.melvora.sgnextbus.R
import java.text.SimpleDateFormat
import java.util.Date

class SettingsActivity : AppCompatActivity() {
    private var adsFreeExpiryLabel: TextView? = null
    private var backgroundNotificationExpiryLabel: TextView? = null
    private var adsFreeButton: RelativeLayout? = null
    private var backgroundNotificationsButton: RelativeLayout? = null
    private var backgroundNotificationsProgressBar: ProgressBar? = null
    private var adsFreeProgressBar: ProgressBar? = null
    /**
     * Both expiry labels use this pattern: 12-hour time with AM/PM, then day without a leading
     * zero, short month name and four-digit year. No locale is passed, so the device's default
     * locale applies.
     */
    private val dateFormat = SimpleDateFormat("h:mm a d MMM yyyy")

    private var adsHelper: AdPreferences? = null

    override fun finish() {
        super.finish()
        // This runs after super.finish() so the closing animation replaces the default one. Back
        // and Up both end here.
        overridePendingTransition(R.anim.activity_stay_in_place, R.anim.activity_slide_out)  // override default transitions
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // requestRewardedAd later finds this fragment again by the same container id.
        supportFragmentManager.beginTransaction()
                .replace(R.id.contentFrameLayout, NotificationSettingsFragment())
                .commit()

        adsHelper = AdPreferences(this)
        // Both init methods call findViewById, so they must come after setContentView.
        initAdsFreeSection()
        initBackgroundNotificationsSection()

        showVersionInfo()
        PremiumManager.getInstance().preload()

        // The !! throws if the theme gives this activity no action bar. The Up arrow it enables is
        // handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up is treated as Back, which finishes the activity through the overridden
                // finish().
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AppLog.logger.info(TAG, "View")
    }

    private fun initAdsFreeSection() {
        adsFreeButton = findViewById(R.id.view_ads_for_ads_free_button)
        updateAdsFreeButtonTitle()

        adsFreeButton?.setOnClickListener {
            AppLog.logger.debug(TAG, "extends ads free button clicked")

            requestRewardedAd(PremiumFeature.EXTENDS_ADS_FREE_PERIOD)
        }

        adsFreeExpiryLabel = findViewById(R.id.ads_free_expiry_date)
        adsFreeProgressBar = findViewById(R.id.extends_ads_free_progress_bar)
        // INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift when
        // the bar appears.
        adsFreeProgressBar?.visibility = View.INVISIBLE
        updateAdsFreeExpiryLabel()
    }

    private fun showVersionInfo() {
        val versionNameLabel = findViewById<TextView>(R.id.versionNameLabel)
        val versionCodeLabel = findViewById<TextView>(R.id.versionCodeLabel)
        val dbVersionLabel = findViewById<TextView>(R.id.dbVersionLabel)

        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionNameLabel.text = pInfo.versionName

            // longVersionCode only exists from API 28. Older devices fall back to the int
            // versionCode. Either value is shown in parentheses, e.g. 42 becomes "(42)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCodeLabel.text = String.format("(%s)", pInfo.longVersionCode.toString())
            } else {
                versionCodeLabel.text = String.format("(%s)", pInfo.versionCode.toString())
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, both version labels keep their layout text.
            e.printStackTrace()
        }

        // The DB version arrives through a callback, so its label is filled whenever that callback
        // runs, not during onCreate.
        DBModelHelper.getDBVersion(this) {
            dbVersionLabel.text = it
        }
    }

    private fun initBackgroundNotificationsSection() {
        backgroundNotificationsButton = findViewById(R.id.view_ads_for_background_notifications_button)
        updateBackgroundNotificationsButtonTitle()

        backgroundNotificationsButton?.setOnClickListener {
            AppLog.logger.debug(TAG, "unlock background notification button clicked")

            requestRewardedAd(PremiumFeature.BACKGROUND_NOTIFICATIONS)
        }

        backgroundNotificationExpiryLabel = findViewById(R.id.background_notification_enabled_expiry_date)
        backgroundNotificationsProgressBar = findViewById(R.id.unlock_background_notifications_progress_bar)
        backgroundNotificationsProgressBar?.visibility = View.INVISIBLE
        updateBackgroundNotificationsExpiryLabel()
    }

    private fun updateAdsFreeExpiryLabel() {
        val expiryDate = PremiumManager.getInstance().getExpiry(PremiumFeature.EXTENDS_ADS_FREE_PERIOD)
        // A null expiry means the feature was never extended, and only that case gets the
        // never-extended text.
        if (expiryDate != null) {
            val expiryDateText = dateFormat.format(expiryDate)
            // setTextAppearance(int) needs API 23. Below that, the label keeps its layout style in
            // every branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The style is reset first because an earlier call may have left the warning style
                // on this label. The expired branch then applies the warning style again.
                adsFreeExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowSubtitle)
            }

            // The comparison is in epoch milliseconds. An expiry equal to the current time counts
            // as not expired and shows "Until:". An expiry 1 ms earlier shows "Expired:".
            if (expiryDate.time < Date().time) {
                // expired
                adsFreeExpiryLabel?.text = "Expired: $expiryDateText"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    adsFreeExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowWarningSubtitle)
                }
            } else {
                // yet to expiry
                adsFreeExpiryLabel?.text = "Until: $expiryDateText"
            }
        } else {
            adsFreeExpiryLabel?.text = getString(R.string.expiry_date_never_extended)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                adsFreeExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowWarningSubtitle)
            }
        }
    }

    /**
     * This mirrors the ads-free label logic for BACKGROUND_NOTIFICATIONS, with the same styling
     * and boundary rules.
     */
    fun updateBackgroundNotificationsExpiryLabel() {
        val expiryDate = PremiumManager.getInstance().getExpiry(PremiumFeature.BACKGROUND_NOTIFICATIONS)
        if (expiryDate != null) {
            val expiryDateText = dateFormat.format(expiryDate)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                backgroundNotificationExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowSubtitle)
            }

            if (expiryDate.time < Date().time) {
                // expired
                backgroundNotificationExpiryLabel?.text = "Expired: $expiryDateText"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    backgroundNotificationExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowWarningSubtitle)
                }
            } else {
                // yet to expiry
                backgroundNotificationExpiryLabel?.text = "Until: $expiryDateText"
            }
        } else {
            backgroundNotificationExpiryLabel?.text = getString(R.string.expiry_date_never_extended)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                backgroundNotificationExpiryLabel?.setTextAppearance(R.style.RewardedAdsRowWarningSubtitle)
            }
        }
    }

    private fun updateAdsFreeButtonTitle() {
        val updateButtonText = this.findViewById<TextView>(R.id.extends_ads_free_button_title)
        // The title comes from PremiumManager.isExpired, not from the label's own time check:
        // "unlock" when expired, "extend" otherwise.
        if (PremiumManager.getInstance().isExpired(PremiumFeature.EXTENDS_ADS_FREE_PERIOD)) {
            updateButtonText.text = getString(R.string.unlock_ads_free_period)
        } else {
            updateButtonText.text = getString(R.string.extends_ads_free_period)
        }
    }

    private fun updateBackgroundNotificationsButtonTitle() {
        val updateButtonText = this.findViewById<TextView>(R.id.unlock_background_notifications_button_title)
        if (PremiumManager.getInstance().isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS)) {
            updateButtonText.text = getString(R.string.unlock_background_notifications_period)
        } else {
            updateButtonText.text = getString(R.string.extends_background_notifications_unlock_period)
        }
    }

    /**
     * The progress bar shown here is hidden in both the load and the failure callbacks, so a
     * spinner never stays up once loading ends.
     */
    fun requestRewardedAd(action: PremiumFeature) {
        when (action) {
            PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> adsFreeProgressBar?.visibility = View.VISIBLE
            PremiumFeature.BACKGROUND_NOTIFICATIONS -> backgroundNotificationsProgressBar?.visibility = View.VISIBLE
        }
        // On success the loaded ad arrives as it. On failure it carries the error whose message is
        // shown in the toast.
        PremiumManager.getInstance().loadAd (
                onLoaded = {
                    when (action) {
                        PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> adsFreeProgressBar?.visibility = View.INVISIBLE
                        PremiumFeature.BACKGROUND_NOTIFICATIONS -> backgroundNotificationsProgressBar?.visibility = View.INVISIBLE
                    }
                    PremiumManager.showDialog(this, action, it, {
                        when (action) {
                            PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> {
                                updateAdsFreeExpiryLabel()
                                updateAdsFreeButtonTitle()
                            }
                            PremiumFeature.BACKGROUND_NOTIFICATIONS -> {
                                updateBackgroundNotificationsExpiryLabel()
                                updateBackgroundNotificationsButtonTitle()

                                // The `is` check also covers a missing fragment: findFragmentById
                                // returns null when nothing sits in the container, and nothing is
                                // called then.
                                val fragment = supportFragmentManager.findFragmentById(R.id.contentFrameLayout)
                                if (fragment is NotificationSettingsFragment) {
                                    // The fragment is told to refresh so its notification
                                    // preference matches the newly unlocked feature.
                                    fragment.updateNotifyPreference()
                                }
                            }
                        }
                    }, {
                        // on error
                    })
                },
                onLoadFailed = {
                    when (action) {
                        // On failure the bar is hidden and the error message appears in a long
                        // toast. Labels and titles are left unchanged.
                        PremiumFeature.EXTENDS_ADS_FREE_PERIOD -> adsFreeProgressBar?.visibility = View.INVISIBLE
                        PremiumFeature.BACKGROUND_NOTIFICATIONS -> backgroundNotificationsProgressBar?.visibility = View.INVISIBLE
                    }
                    val msg = "Unable to load ads: " + it.message
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

                }
        )
    }

    /**
     * Refreshes the background-notifications row after its reward was applied elsewhere.
     */
    fun onPremiumStateChanged() {
        // Only the background-notifications row is refreshed here. The ads-free row and the
        // fragment are left as they are.
        updateBackgroundNotificationsExpiryLabel()
        updateBackgroundNotificationsButtonTitle()
    }

    companion object {
        /**
         * This tag marks every info and debug log line written by this activity.
         */
        val TAG = "SettingsActAndFrag"
    }
}
