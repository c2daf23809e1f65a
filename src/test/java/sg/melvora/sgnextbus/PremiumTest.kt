/*
 * Robolectric tests of PremiumManager's time-limited features and the screens around them:
 * Settings labels, unlocking with rewarded ads, reward parsing and expiry arithmetic, prompts for
 * expired features, the notification permission path and ad loading on StopActivity. Ad results
 * are controlled by the AdsStandIn flags fill and grantReward, and requests are counted in
 * AdsStandIn.requests. Feature expiries are written straight into AdPreferences through
 * storeExpiry as epoch milliseconds. Most results arrive asynchronously and are awaited with
 * TestSupport.waitUntil before they are checked.
 */
package sg.melvora.sgnextbus

import ads.AdPreferences
import ads.PremiumFeature
import ads.PremiumManager
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdsStandIn
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ads.AppConfig
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.SettingsActivity
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Stop

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val premium get() = PremiumManager.getInstance()

    @Before
    fun setUp() {
        TestSupport.prepare(installDb = false)
        // Copies the bundled database before each test. The Settings screen reads its version,
        // which settingsShowVersionsAndNeverExtendedFeatures expects to be 210802.
        sg.melvora.sgnextbus.service.DBUpdaterService.copyBundledDb(app, true)
    }

    private fun settings(): SettingsActivity {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // dbVersionLabel is filled asynchronously, so this returns only once the screen has
        // finished loading.
        TestSupport.waitUntil { activity.findViewById<TextView>(R.id.dbVersionLabel).text.isNotEmpty() }
        return activity
    }

    private fun text(activity: SettingsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The notification preferences are a PreferenceFragmentCompat in contentFrameLayout. The cast
     * fails the test if another fragment is there.
     */
    private fun notificationSettings(activity: SettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.contentFrameLayout) as PreferenceFragmentCompat

    /** Waits for the rewarded-ad prompt and watches the ad. */
    private fun watchAd() {
        // The prompt dialog appears asynchronously. The watch button is looked up again on the
        // latest dialog because the wait does not keep it.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.watchAdButton) != null }
        ShadowDialog.getLatestDialog()!!.findViewById<Button>(R.id.watchAdButton).performClick()
    }

    /** Settings, with notifications switched on in the preference and the rewarded ad watched. */
    private fun unlockNotificationsFromThePreference(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        // Both flags are set before the activity exists, so the ad loads and then grants its
        // reward.
        AdsStandIn.fill = true
        AdsStandIn.grantReward = true
        val activity = settings()
        val fragment = notificationSettings(activity)
        // The feature has no stored expiry, so checking the preference opens the rewarded-ad
        // prompt instead of turning notifications on.
        fragment.findPreference<CheckBoxPreference>("notify_bus_eta")!!.performClick()
        watchAd()
        return activity to fragment
    }

    /**
     * Each feature has its own storage key. at is an absolute time in milliseconds, so a past
     * value means the feature is expired.
     */
    private fun storeExpiry(feature: PremiumFeature, at: Long) = AdPreferences(app).putLong(feature.storageKey(), at)

    @Test
    fun settingsShowVersionsAndNeverExtendedFeatures() {
        val activity = settings()
        assertEquals("2.1.8", text(activity, R.id.versionNameLabel))
        assertEquals("(210802)", text(activity, R.id.versionCodeLabel))
        assertEquals("210802", text(activity, R.id.dbVersionLabel))
        // With no stored expiry, both features show "Never extended" and "Unlock" titles rather
        // than "Extend".
        assertEquals("Never extended", text(activity, R.id.ads_free_expiry_date))
        assertEquals("Unlock ads-free period", text(activity, R.id.extends_ads_free_button_title))
        assertEquals("Unlock background notifications", text(activity, R.id.unlock_background_notifications_button_title))
    }

    @Test
    fun withNoFillTheRowSaysAdsCannotLoad() {
        // fill is not set here, and the click ends in a "No fill" toast with the progress bar
        // hidden again.
        val activity = settings()
        activity.findViewById<View>(R.id.view_ads_for_ads_free_button).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to load ads: No fill." }
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.extends_ads_free_progress_bar).visibility)
    }

    @Test
    fun watchingARewardedAdUnlocksTheFeatureAndUpdatesTheRow() {
        AdsStandIn.fill = true
        AdsStandIn.grantReward = true
        val activity = settings()
        activity.findViewById<View>(R.id.view_ads_for_ads_free_button).performClick()
        watchAd()
        // After the reward, the row shows "Until: ", its title changes to "Extend", and the
        // feature is no longer expired.
        TestSupport.waitUntil { text(activity, R.id.ads_free_expiry_date).startsWith("Until: ") }
        assertEquals("Extend ads-free period", text(activity, R.id.extends_ads_free_button_title))
        assertFalse(premium.isExpired(PremiumFeature.EXTENDS_ADS_FREE_PERIOD))
        // The reward is logged as a SPEND_VIRTUAL_CURRENCY event whose ITEM_NAME is the feature's
        // enum name.
        val spend = FirebaseAnalytics.getInstance().loggedEvents.last { it.first == FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY }
        assertEquals("EXTENDS_ADS_FREE_PERIOD", spend.second.getString(FirebaseAnalytics.Param.ITEM_NAME))
    }

    @Test
    fun aRewardExtendsARunningPeriodOrStartsFromNowAndClearsThePrompt() {
        // 300 is the duration in seconds. A period still running 120,000 ms from now is extended
        // from its own end, so the new expiry is running + 300,000.
        val config = PremiumManager.RewardedAdsConfig(300, "5 minutes")
        val running = Date().time + 120_000
        storeExpiry(PremiumFeature.BACKGROUND_NOTIFICATIONS, running)
        premium.applyReward(PremiumFeature.BACKGROUND_NOTIFICATIONS, config, "test")
        assertEquals(running + 300_000, premium.getExpiry(PremiumFeature.BACKGROUND_NOTIFICATIONS)!!.time)

        // An expiry already past is not extended from its old value. The new expiry must lie
        // between before + 300,000 and the time after the call + 300,000, which shows it starts
        // from now.
        storeExpiry(PremiumFeature.EXTENDS_ADS_FREE_PERIOD, Date().time - 1000)
        AdPreferences(app).putBoolean(PremiumFeature.EXTENDS_ADS_FREE_PERIOD.promptedKey(), true)
        val before = Date().time
        premium.applyReward(PremiumFeature.EXTENDS_ADS_FREE_PERIOD, config, "test")
        val expiry = premium.getExpiry(PremiumFeature.EXTENDS_ADS_FREE_PERIOD)!!.time
        assertTrue(expiry in before + 300_000..Date().time + 300_000)
        // Applying the reward also clears the feature's prompted flag, and the last broadcast sent
        // has action "AF".
        assertEquals(false, AdPreferences(app).getBoolean(PremiumFeature.EXTENDS_ADS_FREE_PERIOD.promptedKey()))
        assertEquals("AF", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun anExpiredFeatureIsPromptedOncePerExpiry() {
        // A stored expiry 1000 ms in the past makes the feature expired, so launching MainActivity
        // with fill shows its unlock prompt.
        storeExpiry(PremiumFeature.BACKGROUND_NOTIFICATIONS, Date().time - 1000)
        assertTrue(premium.isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS))
        AdsStandIn.fill = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.watchAdButton) != null }
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("Unlock background notifications", prompt.findViewById<TextView>(R.id.titleTextView).text.toString())
        prompt.findViewById<Button>(R.id.cancelButton).performClick()
        // After the prompt is cancelled, asking again within the same expiry shows no new dialog:
        // the latest dialog is still the cancelled one.
        premium.promptIfExpired(main)
        TestSupport.waitUntil { true }
        assertTrue(ShadowDialog.getLatestDialog() === prompt)
    }

    @Test
    fun rewardTypesParseOnlyForTheirOwnFeature() {
        // A config string has the form type:seconds:label. It parses only when the type matches
        // the given feature and the seconds are numeric, and otherwise parseConfig returns null.
        assertEquals(PremiumManager.RewardedAdsConfig(600, "10 minutes"), PremiumFeature.parseConfig("BN:600:10 minutes", PremiumFeature.BACKGROUND_NOTIFICATIONS))
        assertNull(PremiumFeature.parseConfig("AF:600:10 minutes", PremiumFeature.BACKGROUND_NOTIFICATIONS))
        assertNull(PremiumFeature.parseConfig("BN:ten:10 minutes", PremiumFeature.BACKGROUND_NOTIFICATIONS))
        assertEquals(300L, PremiumManager.parseRewardConfig(RewardItem(""), PremiumFeature.EXTENDS_ADS_FREE_PERIOD)!!.durationInSeconds)
    }

    @Test
    fun turningNotificationsOnWithoutTheFeatureAndNoFillTurnsThemBackOff() {
        val activity = settings()
        val fragment = notificationSettings(activity)
        val notify = fragment.findPreference<CheckBoxPreference>("notify_bus_eta")!!
        assertFalse(fragment.findPreference<androidx.preference.Preference>("notify_bus_eta_times")!!.isEnabled)
        notify.performClick()
        TestSupport.waitUntil { !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notify_bus_eta", true) }
        TestSupport.waitUntil { !notify.isChecked }
    }

    @Test
    fun unlockingNotificationsInThePreferenceUpdatesTheSettingsRow() {
        val (activity, fragment) = unlockNotificationsFromThePreference()
        // An unlock from the preference updates the Settings row to "Until: " and "Extend", and
        // enables the times preference.
        TestSupport.waitUntil { text(activity, R.id.background_notification_enabled_expiry_date).startsWith("Until: ") }
        assertEquals("Extend background notifications", text(activity, R.id.unlock_background_notifications_button_title))
        assertTrue(fragment.findPreference<androidx.preference.Preference>("notify_bus_eta_times")!!.isEnabled)
    }

    @Test
    fun turningNotificationsOnWhileTheFeatureIsActiveAsksForThePermission() {
        // While the feature is active, checking the box skips the ad and requests
        // POST_NOTIFICATIONS straight away.
        storeExpiry(PremiumFeature.BACKGROUND_NOTIFICATIONS, Date().time + 600_000)
        val activity = settings()
        notificationSettings(activity).findPreference<CheckBoxPreference>("notify_bus_eta")!!.performClick()
        TestSupport.waitUntil { true }
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList())
    }

    @Test
    fun aDeniedNotificationPermissionOffersTheAppsSettings() {
        val (activity, _) = unlockNotificationsFromThePreference()
        // The unlock leads to a POST_NOTIFICATIONS request. A denied result opens a "Notification
        // permission" dialog, and its positive button opens this app's details page in system
        // settings.
        TestSupport.waitUntil { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text == "Notification permission" }
        ShadowDialog.getLatestDialog()!!.findViewById<Button>(R.id.dialogPositiveButton).performClick()
        val opened = TestSupport.startedIntents().single { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        assertEquals("package:sg.melvora.sgnextbus", opened.data.toString())
    }

    /**
     * Opens StopActivity for stop 09022. It returns the banner container together with the number
     * of ad requests made since the call began.
     */
    private fun stopScreenBanner(): Pair<FrameLayout, Int> {
        val before = AdsStandIn.requests
        val intent = Intent(app, StopActivity::class.java)
            .putExtra(AppConfig.BundleKeys.busStopKey, Stop("Orchard Stn/lucky Plaza", "09022"))
        val activity = Robolectric.buildActivity(StopActivity::class.java, intent).setup().get()
        // The container may be added after setup, so the test waits for it. The second wait gives
        // pending ad loading a chance to run before requests are counted.
        TestSupport.waitUntil { activity.findViewById<FrameLayout>(R.id.fragment_banner_adview_container) != null }
        TestSupport.waitUntil { true }
        return activity.findViewById<FrameLayout>(R.id.fragment_banner_adview_container) to AdsStandIn.requests - before
    }

    @Test
    fun aFailedNativeAdFallsBackToABanner() {
        val (container, requests) = stopScreenBanner()
        TestSupport.waitUntil { container.childCount == 1 }
        assertTrue(container.getChildAt(0) is AdView)
        assertTrue(requests >= 2)
    }

    @Test
    fun noAdIsRequestedDuringTheAdsFreePeriod() {
        // An ads-free period running 600,000 ms ahead stops StopActivity from requesting any ad,
        // so the container stays empty.
        storeExpiry(PremiumFeature.EXTENDS_ADS_FREE_PERIOD, Date().time + 600_000)
        val (container, requests) = stopScreenBanner()
        assertEquals(0, requests)
        assertEquals(0, container.childCount)
    }
}
