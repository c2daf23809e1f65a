package sg.melvora.sgnextbus

import ads.AppConfig
import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import ads.PremiumManager
import com.google.android.gms.ads.AdsStandIn
import database.GroupDatabase
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.service.DBUpdaterService
import sg.melvora.sgnextbus.service.NotifyService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.EtaServer

/**
 * Shared by the tests: the ETA stand-in server, a wait that runs the main looper, and a reset of
 * the singletons that would otherwise keep files of an earlier test's app.
 */
object TestSupport {
    val eta: EtaServer by lazy { EtaServer.start(0) }
    val service7 = Service("7", 1, false, intArrayOf(1, 2))
    val orchard = Stop("Orchard Stn/lucky Plaza", "09022", "Orchard Rd", 1.30445, 103.83295)

    /** Singletons reset, the ETA stand-in in use and, for screens opened without MainActivity, the bundled DB installed. */
    fun prepare(installDb: Boolean) {
        resetSingletons()
        useEtaServer()
        if (installDb) DBUpdaterService.copyBundledDb(RuntimeEnvironment.getApplication(), true)
    }

    fun useEtaServer() {
        eta.setFailing(false)
        eta.setClockOffsetMinutes(0)
        AppConfig.etaBaseUrl = eta.baseUrl()
    }

    fun resetSingletons() {
        NotifyService.monitoredMap.clear()
        AdsStandIn.fill = false
        AdsStandIn.grantReward = false
        PremiumManager.getInstance().rewardedAd = null
        PremiumManager.getInstance().loading = false
        val field = GroupDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }

    /** Allows location and puts the device at the given position. */
    fun placeDevice(latitude: Double, longitude: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Every activity started since the last call, the permission requests included. */
    fun startedIntents(): List<Intent> {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { shadow.nextStartedActivity }.toList()
    }

    fun startedIntent(activity: Class<*>): Intent =
        startedIntents().last { it.component?.className == activity.name }

    /** The visible, non-empty texts of each shown row of a list, joined by spaces. */
    fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Moves the main looper's clock on and runs what falls due, then lets requests in flight reach the ETA server. */
    fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        waitUntil { true }
        Thread.sleep(300)
    }

    /** Runs the main looper, moving its clock 20 ms a round, until condition holds. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            Thread.sleep(20)
        }
    }
}
