/*
 * Sets up process-wide state once at app start. In debug builds it registers one test device with
 * the ads SDK before any ad request is made. It then initialises the premium manager with the
 * application context and reapplies the current default night mode.
 */
package sg.melvora.sgnextbus

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import ads.PremiumManager

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import java.util.Arrays

class SGBusesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.BUILD_TYPE == "debug") {
            val testDevices =
                Arrays.asList("241C3C5C450CF75AD6F8D5C24061E1B9")
            val requestConfiguration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .build()
            MobileAds.setRequestConfiguration(requestConfiguration)
        }
        PremiumManager.getInstance().init(applicationContext)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.getDefaultNightMode())
    }
}
