/*
 * Shows one bus service with a tab per direction and the first and last bus times for the
 * direction on the selected tab. The service comes from a parcelable intent extra. onCreate loads
 * its directions through DBModelHelper, builds the pager from them and subscribes page selections
 * to updateBusTimes. Schedules arrive per direction id through the BusDataHandler callback
 * onScheduleLoaded, which stores them in schedulesByDirection, refreshes the times and reveals the
 * tabs. The same directions list also decides which direction the map menu action sends.
 */
package sg.melvora.sgnextbus.activity

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding3.viewpager.pageSelections
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_bus.*
import ads.AppLog
import ads.AppConfig.BundleKeys
import ads.DBModelHelper
import app.adapter.ServicePagerAdapter
import app.fragment.ServiceRouteStopListFragment
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.ServiceFrequency
import sg.melvora.sgnextbus.model.ServiceSchedule
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale

class ServiceActivity : AppCompatActivity(), ServiceRouteStopListFragment.BusDataHandler {

    /**
     * Set once in onCreate from the intent extra; every later `!!` relies on that extra being
     * present.
     */
    private var service: Service? = null
    private val directions = LinkedList<Direction>()
    /**
     * Keyed by direction id and filled one direction at a time as schedules arrive, so some pages
     * may have no entry yet.
     */
    private val schedulesByDirection = HashMap<Int, Pair<ServiceSchedule, ServiceFrequency>>()
    private val disposables = CompositeDisposable()

    private fun updateBusTimes() {
        // Pager pages and directions come from the same list in the same order, so the page index
        // selects its direction. The fallback page of a service without directions has none.
        val direction = directions.getOrNull(pager.currentItem)
        if (direction != null && schedulesByDirection.containsKey(direction.id)) {
            val busData: Pair<ServiceSchedule, ServiceFrequency> = schedulesByDirection[direction.id]!!
            val schedule = busData.first

            // Output follows the device's 12/24-hour setting: a stored "1830" prints as "18:30"
            // or, in an English locale, "06:30 PM".
            val outputFormat = if (DateFormat.is24HourFormat(this)) "HH:mm" else "hh:mm aa"
            val inputTimeFormat = SimpleDateFormat(BUS_TIME_FORMAT, Locale.getDefault())
            val timePrinter = SimpleDateFormat(outputFormat, Locale.getDefault())

            // Bus Times
            val today: Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            var firstBus: String
            var lastBus: String
            // Sunday and Saturday have their own schedule fields; every other day uses the weekday
            // ones.
            when (today) {
                Calendar.SUNDAY -> {
                    firstBus = schedule.sunFirstBus!!
                    lastBus = schedule.sunLastBus!!
                }
                Calendar.SATURDAY -> {
                    firstBus = schedule.satFirstBus!!
                    lastBus = schedule.satLastBus!!
                }
                else -> {
                    firstBus = schedule.wdFirstBus!!
                    lastBus = schedule.wdLastBus!!
                }
            }
            // firstBus and lastBus are reassigned only after both parses succeed, so a failed
            // parse leaves both raw stored strings on screen.
            try {
                // Date format in shortened 24-hour time, parse got first bus
                val firstBusDate = inputTimeFormat.parse(firstBus)
                val lastBusDate = inputTimeFormat.parse(lastBus)

                // Convert to user's preference
                firstBus = timePrinter.format(firstBusDate)
                lastBus = timePrinter.format(lastBusDate)
            } catch (exception: Exception) {
                // Just show times if parsing failed
            }

            findViewById<TextView>(R.id.firstBus).text = firstBus
            findViewById<TextView>(R.id.lastBus).text = lastBus

            val freqMin: String = "-"
            findViewById<TextView>(R.id.frequency).text = freqMin
        } else {
            // Covers a page with no direction and a direction whose schedule has not arrived yet.
            findViewById<TextView>(R.id.firstBus).text = "-"
            findViewById<TextView>(R.id.lastBus).text = "-"
            findViewById<TextView>(R.id.frequency).text = "-"
        }
    }

    /**
     * Every exit through finish plays these two animations instead of the default transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_stay_in_place, R.anim.activity_slide_out)
    }

    // BusDataHandler listener

    override fun onScheduleLoaded(directionId: Int, schedule: ServiceSchedule, frequency: ServiceFrequency) {
        // Any direction's schedule reveals the tabs and hides progress, even one for another page.
        // In that case updateBusTimes keeps showing dashes until the current page's schedule
        // arrives.
        schedulesByDirection[directionId] = Pair(schedule, frequency)
        updateBusTimes()

        tabs.visibility = View.VISIBLE
        progress.visibility = View.GONE
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus)

        setSupportActionBar(findViewById(R.id.toolbar))
        service = intent.getParcelableExtra(BundleKeys.busKey)
        val titleView = findViewById<TextView>(R.id.title)
        // Throws if the intent was started without the service extra.
        titleView.text = service!!.name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Populate viewpager with the tabs
        DBModelHelper.getDirections(this, service!!.name,
                completionHandler = {
                    directions.clear()
                    directions.addAll(it)

                    // Once the directions are loaded, can set up tabs
                    pager.adapter = ServicePagerAdapter(supportFragmentManager, service!!, directions)
                    val tabs = findViewById<TabLayout>(R.id.tabs)
                    tabs.setupWithViewPager(pager)
                    pager.adapter!!.notifyDataSetChanged()

                    // Update bus times after page change
                    disposables.add(pager.pageSelections().observeOn(AndroidSchedulers.mainThread())
                        .subscribe { updateBusTimes() })
                }
        )
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bus, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_map -> {
                // The direction sent is the one on the current page, the same index updateBusTimes
                // uses.
                val intent = Intent(this@ServiceActivity, ServiceRouteMapActivity::class.java)
                intent.putExtra(BundleKeys.busKey, service)
                // Until the directions have loaded there is no route to show.
                intent.putExtra(BundleKeys.directionKey, directions.getOrNull(pager.currentItem) ?: return true)
                startActivity(intent)
                overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        // Logged on every resume, including returns from the map screen.
        AppLog.breadcrumb(TAG, "View ${service!!.name}")
        super.onResume()
    }

    companion object {
        private const val TAG = "ServiceActivity"

        /**
         * Stored times are four digits with no separator, so "0545" parses as 05:45.
         */
        private const val BUS_TIME_FORMAT = "HHmm"
    }
}
