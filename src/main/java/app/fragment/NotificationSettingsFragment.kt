/*
 * Settings screen that manages the bus ETA notification preference and the notification
 * permission. When the checkbox is turned on, onPreferenceChanged checks the premium feature. If
 * isExpired reports true, it loads a rewarded ad and shows the premium dialog. Otherwise, on API
 * 33 and later, it requests POST_NOTIFICATIONS. A granted permission shows a toast. A denial leads
 * either to a rationale dialog or to a dialog that opens the app's system settings.
 * updateNotifyPreference keeps the checkbox, the times preference and the stored notify_bus_eta
 * flag in step with the premium state.
 */
package app.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import ads.AppLog
import ads.PremiumFeature
import ads.PremiumManager
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.SettingsActivity

/**
 * As a PreferenceFragmentCompat, the preference tree is built in onCreatePreferences before
 * updateNotifyPreference first runs.
 */
class NotificationSettingsFragment : androidx.preference.PreferenceFragmentCompat() {

    var viewCache: MutableMap<Int, View?> = mutableMapOf()
    /**
     * The launcher is registered when the fragment is constructed, because the result API requires
     * registration before the fragment is created. Its callback routes every result to
     * onPermissionResult.
     */
    private val permissionLauncher: androidx.activity.result.ActivityResultLauncher<String> = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { isGranted -> onPermissionResult(isGranted) }
    private var permissionGranted: Boolean = false
    /**
     * Both preference fields stay null if the preference XML has no matching key, and
     * updateNotifyPreference checks each one before using it.
     */
    private var notifyPreference: CheckBoxPreference? = null
    private var notifyTimesPreference: Preference? = null

    private fun onPermissionResult(isGranted: Boolean) {
        permissionGranted = isGranted
        if (!isGranted) {
            // On denial, a follow-up dialog appears only on API 33 and later. Older versions show
            // nothing here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // After a denial, shouldShowRequestPermissionRationale returning false means the
                // user will not be asked again, so only the settings page can grant the
                // permission. Returning true allows a rationale followed by another request.
                val neverAsk = !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
                if (neverAsk) {
                    showOpenSettingsDialog()
                } else {
                    showNotificationRationale()
                }
            }
        } else {
            Toast.makeText(requireContext(), "notification permission granted", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every branch returns true, so the new checkbox value is always accepted. Later callbacks
     * reset it through the stored flag and updateNotifyPreference.
     */
    private fun onPreferenceChanged(preference: Preference, value: Any?): Boolean {
        AppLog.logger.debug(TAG, "onPreferenceChanged $value")
        val allow = value as Boolean
        // Turning the option off needs neither an ad nor a permission, so work is done only when
        // it is turned on.
        if (allow) {
            // When isExpired reports true for the feature, a rewarded ad must be loaded and
            // offered before the permission request.
            if (PremiumManager.getInstance().isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS)) {
                // The first lambda receives a loaded RewardedAd and the second receives a
                // LoadAdError.
                PremiumManager.getInstance().loadAd(
                    { rewardedAd: RewardedAd ->
                        PremiumManager.showDialog(activity as Activity, PremiumFeature.BACKGROUND_NOTIFICATIONS, rewardedAd, {
                            updateNotifyPreference()
                            (activity as SettingsActivity).onPremiumStateChanged()
                        }) {
                            updateNotifyPreference()
                            // updateNotifyPreference has already run on the line above. If the
                            // feature is still expired, it has stored false, and no permission
                            // request is made.
                            if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notify_bus_eta", false)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    // Below API 33 there is no runtime notification permission to
                                    // request.
                                    permissionGranted = true
                                }
                            }
                        }
                    }
                ) { error: LoadAdError ->
                    // when the ad fails to load, reset the notification to off
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("notify_bus_eta", false)
                    // commit writes synchronously, so updateNotifyPreference on the next line
                    // reads false and unchecks the box.
                    editor.commit()
                    updateNotifyPreference()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The feature is active, so only the notification permission is still needed.
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        return true
    }

    private fun showNotificationRationale() {
        // The view is inflated with a null parent because the AlertDialog hosts it.
        val view = LayoutInflater.from(activity).inflate(R.layout.permission_dialog, null)
        (view.findViewById<TextView>(R.id.dialogTitle)).setText(activity!!.getString(R.string.background_notifications))
        (view.findViewById<TextView>(R.id.dialogMessage)).setText(activity!!.getString(R.string.notification_rationale))
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        // show() must come before the button lookups, because dialog.findViewById finds the
        // layout's views only once the dialog's content is installed.
        val dialog: AlertDialog = builder.show()
        dialog.findViewById<Button>(R.id.dialogPositiveButton).setText(activity!!.getString(R.string.allow_notification))
        // Allow requests the permission again on API 33 and later and then dismisses the dialog.
        // Cancel only dismisses it.
        dialog.findViewById<Button>(R.id.dialogPositiveButton).setOnClickListener { v: View -> onAllowClicked(dialog, v) }
        dialog.findViewById<Button>(R.id.dialogNegativeButton).setOnClickListener { v: View -> onCancelClicked(dialog, v) }
    }

    private fun onAllowClicked(dialog: AlertDialog, v: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        dialog.dismiss()
    }
    private fun onCancelClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
    }

    /**
     * This dialog is used when the permission was denied and no rationale may be shown, leaving
     * the app's settings page as the only route.
     */
    private fun showOpenSettingsDialog() {
        val view = LayoutInflater.from(activity).inflate(R.layout.permission_dialog, null)
        (view.findViewById<TextView>(R.id.dialogTitle)).setText(activity!!.getString(R.string.notification_permission))
        (view.findViewById<TextView>(R.id.dialogMessage)).setText(activity!!.getString(R.string.turn_on_notification_in_settings))
        val builder = AlertDialog.Builder(activity)
        builder.setView(view)
        val dialog: AlertDialog = builder.show()
        dialog.findViewById<Button>(R.id.dialogPositiveButton).setOnClickListener { v: View -> onOpenSettingsClicked(dialog, v) }
        dialog.findViewById<Button>(R.id.dialogNegativeButton).setOnClickListener { v: View -> onDismissClicked(dialog, v) }
    }

    private fun onOpenSettingsClicked(dialog: AlertDialog, v: View) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The system details page is chosen with a package-scheme URI built from this app's
        // package name.
        val uri = Uri.fromParts("package", activity!!.getPackageName(), null)
        intent.setData(uri)
        startActivity(intent)
        dialog.dismiss()
    }
    private fun onDismissClicked(dialog: AlertDialog, v: View) {
        dialog.dismiss()
    }

    /**
     * The change listener is attached only when the checkbox exists. Both preferences are then
     * synced with the premium state.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        // The notify_bus_eta key must name a CheckBoxPreference. If the key is missing,
        // notifyPreference stays null.
        notifyPreference = findPreference<Preference>("notify_bus_eta") as CheckBoxPreference?
        if (notifyPreference != null) {
            notifyPreference!!.setOnPreferenceChangeListener ({ preference: Preference, newValue: Any? -> this.onPreferenceChanged(preference, newValue) })
        }
        notifyTimesPreference = findPreference("notify_bus_eta_times")
        // This runs on every creation, so a feature that expired while the screen was away is
        // shown unchecked and stored as off.
        updateNotifyPreference()
    }


    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView() has finished.
        clearViewCache()
    }

    /**
     * Enables the times preference only while isExpired is false. It forces the stored flag to
     * false when the feature is expired, then copies the stored flag into the checkbox. Example:
     * if the feature is expired and the flag is true, the flag becomes false, the box is unchecked
     * and the times preference is disabled.
     */
    fun updateNotifyPreference() {
        val notificationIsPremium = PremiumManager.getInstance().isExpired(PremiumFeature.BACKGROUND_NOTIFICATIONS)
        if (notifyTimesPreference != null) {
            notifyTimesPreference!!.setEnabled(!notificationIsPremium)
        }
        // The ad-failure path writes to this same default preferences store, so both paths see one
        // notify_bus_eta value.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (notificationIsPremium) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("notify_bus_eta", false)
            // commit is synchronous, so the getBoolean just below already reads false.
            editor.commit()
        }
        val enabled = sharedPreferences.getBoolean("notify_bus_eta", false)
        if (notifyPreference != null) {
            notifyPreference!!.setChecked(enabled)
        }
    }

    companion object {
        private const val TAG = "SettingsActAndFrag"
    }
}
