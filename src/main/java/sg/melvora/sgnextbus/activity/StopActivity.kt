package sg.melvora.sgnextbus.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import ads.AppConfig
import ads.AppLog
import ads.DBModelHelper
import app.fragment.ServicesFragment
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.model.Stop
import androidx.appcompat.app.AppCompatActivity

/**
 * Displays the services at a bus stop.
 */
class StopActivity : AppCompatActivity() {
    /**
     * Stays null until the services-at-stop callback runs, so refresh does nothing before then.
     */
    private var busStopFragment: ServicesFragment? = null
    /**
     * Set in onCreate, before the options menu is built.
     */
    private var menuSuppressed = false

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay_in_place, R.anim.activity_slide_out)  // override default transitions
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_stop)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        // obtain information on the bus stop (stop id and name)
        val busStop = intent.getParcelableExtra<Stop>(AppConfig.BundleKeys.busStopKey)!!
        // Title reads "<id> • <name>".
        val stopTitle = String.format("%s • %s", busStop.id, busStop.name)
        title = stopTitle

        // in add-bookmark mode the toolbar menu must not be loaded
        menuSuppressed = intent.getBooleanExtra(AppConfig.BundleKeys.addBookmarkModeKey, false)

        // get the group that the stop belongs to
        val busGroup = intent.getParcelableExtra<Group>(AppConfig.BundleKeys.groupKey)

        // Fragment creation waits on this callback. Until it runs, the progress bar stays visible
        // and no fragment is shown.
        DBModelHelper.getServicesAtStop(this, busStop.id) {
            try {
                // Copied into an ArrayList because putParcelableArrayList accepts only ArrayList.
                val busList = ArrayList(it)

                // forward bus list and other information to fragment
                val bundle = Bundle()
                bundle.putParcelableArrayList(AppConfig.BundleKeys.busListKey, busList)
                bundle.putParcelable(AppConfig.BundleKeys.busStopKey, busStop)
                bundle.putParcelable(AppConfig.BundleKeys.groupKey, busGroup)
                // The add-bookmark flag is forwarded so the fragment sees the same mode as the
                // menu.
                bundle.putBoolean(AppConfig.BundleKeys.addBookmarkModeKey, intent.getBooleanExtra(AppConfig.BundleKeys.addBookmarkModeKey, false))

                busStopFragment = ServicesFragment()
                busStopFragment!!.arguments = bundle

                // This callback may run after state was saved, where commit() would throw. A
                // restored activity replaces the fragment again here, so the loss is harmless.
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.fragmentContainer_FrameLayout, busStopFragment!!)
                        .commitAllowingStateLoss()

                // hide progress bar
                val progressBar = findViewById<View>(R.id.progressBar) as MaterialProgressBar
                progressBar.visibility = View.GONE

            } catch (e: Exception) {
                AppLog.logger.logException(TAG, "Error passing 'services at stop' information to fragment", e)
            }
        }

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // In add-bookmark mode no menu is inflated, so refresh is unavailable.
        if (!menuSuppressed) {
            menuInflater.inflate(R.menu.menu_activity_bus_stop, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_refresh -> {
                busStopFragment?.loadArrivalTimes()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        AppLog.logger.info(TAG, "View $title")
    }

    companion object {
        val TAG = "StopActivity"
    }
}
