/*
 * Robolectric tests check MainActivity's first launch and its deep links, starting each test with
 * installDb = false so the launch itself must copy the database. The launch test checks the tabs,
 * the toolbar title, the copied database file and the version stored in PREFS_PRIVATE. It also
 * checks the single scheduled job, the one notification channel and that MobileAds is initialized.
 * The deep-link tests pass ACTION_VIEW intents with sgnextbus URIs and check which screen
 * MainActivity starts and with what extra.
 */
package sg.melvora.sgnextbus

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sg.melvora.sgnextbus.activity.MainActivity
import sg.melvora.sgnextbus.activity.ServiceActivity
import sg.melvora.sgnextbus.activity.StopActivity
import ads.AppConfig
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestSupport.prepare(installDb = false)
    }

    @Test
    fun startShowsTabsCopiesDbAndSchedulesUpdate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // Tabs are filled asynchronously: "Nearby" plus the groups "Home" and "Office".
        TestSupport.waitUntil { tabs.tabCount == 3 }
        assertEquals(listOf("Nearby", "Home", "Office"), (0 until 3).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("SG NextBus", activity.findViewById<Toolbar>(R.id.toolbar).title)

        val prefs = activity.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE)
        // DB_VERSION is awaited before the database file is checked for content, so the copy has
        // finished by the time the length is read.
        TestSupport.waitUntil { prefs.getString("DB_VERSION", null) == "210802" }
        assertTrue(activity.getDatabasePath("busguides_flat.db").length() > 0)

        val scheduler = activity.getSystemService(JobScheduler::class.java)
        // Exactly one pending job is expected, compared by its id.
        assertEquals(listOf(20210631), scheduler.allPendingJobs.map { it.id })
        val channels = activity.getSystemService(android.app.NotificationManager::class.java).notificationChannels
        assertEquals(listOf(sg.melvora.sgnextbus.service.NotifyService.CHANNEL_ID), channels.map { it.id })
        assertTrue(com.google.android.gms.ads.MobileAds.isInitialized())
    }

    @Test
    fun routeDeepLinkOpensServiceScreen() {
        // The last path segment becomes the service name, and the started intent is read straight
        // after setup() with no waiting.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sgnextbus://app/route/190"))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val started = TestSupport.startedIntent(ServiceActivity::class.java)
        assertEquals("190", started.getParcelableExtra<Service>(AppConfig.BundleKeys.busKey)!!.name)
    }

    @Test
    fun stopDeepLinkOpensStopScreen() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sgnextbus://app/stop/09022"))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val started = TestSupport.startedIntent(StopActivity::class.java)
        assertEquals("09022", started.getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!.id)
    }
}
