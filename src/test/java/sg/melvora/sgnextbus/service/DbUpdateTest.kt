/*
 * Drives DBUpdaterService's job against a local HttpServer that serves a release listing, an
 * info.json holding the expected MD5, and the database file itself. setUp installs the bundled
 * database, copies it, stamps the copy's info.version as 210901 and hashes it, so the served file
 * is newer than the installed 210802 that the tests expect. Each test may change releaseStatus,
 * releaseTag or md5 before calling runJob. runJob points the service at /release, starts it with
 * reflectively built JobParameters and runs the main looper until the shadow reports the job
 * finished. Results are read from the DB_VERSION preference, the installed file, the served paths
 * and the shadow's reschedule flag.
 */
package sg.melvora.sgnextbus.service

import android.app.job.JobParameters
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.firebase.analytics.FirebaseAnalytics
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sg.melvora.sgnextbus.TestSupport

@RunWith(RobolectricTestRunner::class)
class DbUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * Paths in the order the server answered them; handlers run on the server's threads and append
     * under this list's lock.
     */
    private val served = mutableListOf<String>()
    /**
     * The handlers read this at request time, so a test may change it, releaseTag or md5 after
     * setUp and before runJob.
     */
    private var releaseStatus = 200
    private var releaseTag = "v21.09.01"
    private lateinit var newDb: ByteArray
    private var md5 = ""

    @Before
    fun setUp() {
        TestSupport.resetSingletons()
        DBUpdaterService.copyBundledDb(app, true)
        val copy = File(app.cacheDir, "release.db")
        app.getDatabasePath("busguides_flat.db").copyTo(copy, true)
        // The version is stamped before the bytes are read, so both the served file and its MD5
        // carry version 210901.
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.execSQL("UPDATE info SET version = ?", arrayOf("210901")) }
        newDb = copy.readBytes()
        // Lowercase hex, two characters per byte: byte -1 formats as ff, byte 10 as 0a.
        md5 = MessageDigest.getInstance("MD5").digest(newDb).joinToString("") { "%02x".format(it) }

        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        fun serve(path: String, status: () -> Int, body: () -> ByteArray) = server.createContext(path) { exchange ->
            synchronized(served) { served.add(path) }
            val bytes = body()
            exchange.sendResponseHeaders(status(), bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // Both assets point back at this server, so the service's downloads land on /db and /info.
        serve("/release", { releaseStatus }) {
            """{"tag_name":"$releaseTag","assets":[{"name":"busguides_flat.db","browser_download_url":"$base/db"},
               {"name":"info.json","browser_download_url":"$base/info"}]}""".toByteArray()
        }
        serve("/info", { 200 }) { """{"flat_db_md5":"$md5"}""".toByteArray() }
        serve("/db", { 200 }) { newDb }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    /** JobParameters as the scheduler hands them over, built through its hidden constructor. */
    private fun jobParameters(): JobParameters {
        // The constructor is chosen by parameter count and its arguments are filled by type, so no
        // exact signature has to be named.
        val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> 20210631
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    private fun runJob(): DBUpdaterService {
        val service = Robolectric.buildService(DBUpdaterService::class.java).create().get()
        service.releaseUrl = "http://127.0.0.1:${server.address.port}/release"
        // True means the job goes on after this call returns and finishes later, so the shadow's
        // finished flag is polled for up to 15 s.
        assertTrue(service.onStartJob(jobParameters()))
        TestSupport.waitUntil(15000) { shadowOf(service).isJobFinished }
        return service
    }

    private fun dbVersion() = app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).getString("DB_VERSION", null)

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndInstalled() {
        val service = runJob()
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // Polled, so a preference written after the job reports finished still passes.
        TestSupport.waitUntil { dbVersion() == "210901" }
        assertArrayEquals(newDb, app.getDatabasePath("busguides_flat.db").readBytes())
        TestSupport.waitUntil { FirebaseAnalytics.getInstance().loggedEvents.any { it.first == "update_database" } }
        val event = FirebaseAnalytics.getInstance().loggedEvents.last { it.first == "update_database" }
        assertEquals("210901", event.second.getString("db_version"))
    }

    @Test
    fun theSameVersionDownloadsNothing() {
        releaseTag = "v21.08.02"
        val service = runJob()
        assertFalse(shadowOf(service).isRescheduleNeeded)
        // An exact list, so it also proves /info and /db were never requested.
        assertEquals(listOf("/release"), served)
    }

    @Test
    fun aMismatchedMd5KeepsTheDatabaseAndReschedules() {
        md5 = "0".repeat(32)
        val service = runJob()
        assertTrue(shadowOf(service).isRescheduleNeeded)
        // The download did take place, so the kept 210802 comes from the failed check and not from
        // a skipped fetch.
        assertTrue(served.contains("/db"))
        assertEquals("210802", dbVersion())
    }

    @Test
    fun aFailedReleaseRequestReschedules() {
        releaseStatus = 500
        assertTrue(shadowOf(runJob()).isRescheduleNeeded)
    }

    @Test
    fun withoutAReadableDatabaseTheBundledCopyIsInstalled() {
        app.getDatabasePath("busguides_flat.db").delete()
        app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().clear().commit()
        val service = Robolectric.buildService(DBUpdaterService::class.java).create().get()
        service.onStartJob(jobParameters())
        TestSupport.waitUntil { dbVersion() == "210802" }
        assertTrue(app.getDatabasePath("busguides_flat.db").length() > 10000)
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun aNewerBundledVersionReplacesAnOlderSavedOne() {
        app.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE).edit().putString("DB_VERSION", "210701").commit()
        app.getDatabasePath("busguides_flat.db").writeBytes(newDb)
        DBUpdaterService.checkLocalDb(app)
        TestSupport.waitUntil { dbVersion() == "210802" }
        // Run again with false, the copy leaves the saved version at 210802.
        DBUpdaterService.copyBundledDb(app, false)
        assertEquals("210802", dbVersion())
    }
}
