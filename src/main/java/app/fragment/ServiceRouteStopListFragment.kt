/*
 * Shows one direction of a bus service as a list of stops grouped by road, and fetches live
 * arrival times when a stop is tapped. onCreateView reads the service and direction from the
 * arguments and builds an adapter over the shared roadSections list and arrivalTimes map. It then
 * loads the road stops from the database. Once those arrive, it loads the schedule and frequency
 * and hands them to the host activity through BusDataHandler. Each change to the shared
 * collections is followed by notifyDataSetChanged so the adapter redraws from them.
 */
package app.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.AppConfig
import ads.AppLog
import ads.DBModelHelper
import app.adapter.ServiceRouteAdapter
import listener.BusTapListener
import api.ArrivalTimeService
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.AddBookmarkActivity
import sg.melvora.sgnextbus.model.Road
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.ServiceFrequency
import sg.melvora.sgnextbus.model.ServiceSchedule
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import java.util.HashMap
import java.util.LinkedList
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ServiceRouteStopListFragment : AdFragment(),
    BusTapListener<Stop> {

    /**
     * The host activity is cast to this type once the schedule has loaded, so any activity hosting
     * this fragment must implement it.
     */
    interface BusDataHandler {
        fun onScheduleLoaded(direction: Int, schedule: ServiceSchedule, frequency: ServiceFrequency)
    }

    val viewCache3 = mutableMapOf<Int, View>()

    override fun clearViews() {
        viewCache3.clear()
    }


    private lateinit var root: View
    private var service: Service? = null

    /**
     * Each pair holds one road and its stops. The adapter reads this same list, so it is refilled
     * in place rather than replaced.
     */
    private val roadSections = LinkedList<Pair<Road, Array<Stop>>>()
    /**
     * A tapped stop's entry moves from LOADING to the fetched result or to NOT_AVAILABLE. The
     * adapter reads this same map.
     */
    private val arrivalTimes = HashMap<Stop, ArrivalTimeResult>()
    /**
     * Direction index taken from the arguments, used for both database queries and for the host
     * callback.
     */
    private var selectedIndex = -1

    override fun onServiceStopClick(view: View, stop: Stop) {
        // Set before the request starts so the row shows a loading state straight away.
        arrivalTimes[stop] = ArrivalTimeResult.LOADING
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

        ArrivalTimeService.fetchArrivalTimes(stop.id, service!!.name, TAG)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ (arrivals) ->
                arrivalTimes[stop] = arrivals!![0]
                root.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            }, { e ->
                arrivalTimes[stop] = ArrivalTimeResult.NOT_AVAILABLE
                val msg = String.format("Failed to get service arrival time for Service %s at Stop %s:", service!!.name, stop.id)
                AppLog.debug(TAG, msg + e.localizedMessage)
                root.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_recyclerview, container, false)


        val args = arguments
        service = args?.getParcelable(AppConfig.BundleKeys.busKey)
        // requireArguments throws if no arguments bundle is set, whereas the service read above
        // tolerates a missing bundle.
        selectedIndex = requireArguments().getInt(AppConfig.BundleKeys.directionKey)

        val adapter = object : ServiceRouteAdapter(roadSections, arrivalTimes) {
            override fun onStopLongClick(view: View, section: Int, relativePosition: Int, absolutePosition: Int): Boolean {
                // section picks the road pair and relativePosition picks the stop within it. For
                // example, section 1 and position 2 give the third stop on the second road.
                val stop = roadSections[section].second[relativePosition]
                val i = Intent(view.context, AddBookmarkActivity::class.java)
                i.putExtra(AppConfig.BundleKeys.serviceKey, service)
                i.putExtra(AppConfig.BundleKeys.stopKey, stop)
                (view.context as Activity).startActivity(i)
                return true
            }
        }

        adapter.setHasStableIds(true)
        adapter.setTapListener(this)

        root.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)

        root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        val context = requireActivity().applicationContext

        DBModelHelper.getRoadStops(context, service!!.name, selectedIndex) { list ->
            roadSections.clear()
            list.forEach { (road, stops) -> roadSections.add(Pair(road, stops)) }
            root.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

            // Checks the fragment is still attached to an activity before using it. The schedule
            // load starts only after the stops have been shown.
            if (activity != null) {
                DBModelHelper.getBusScheduleAndFrequency(requireActivity().applicationContext, service!!.name, selectedIndex) { schedule, frequency ->
                    if (activity != null) {
                        (activity as BusDataHandler).onScheduleLoaded(
                            selectedIndex,
                            schedule,
                            frequency)
                    }
                }
            }
        }
        return root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the cached views so they are not held beyond the view's lifetime.
        clearViews()
    }

    companion object {
        private const val TAG = "BusRouteStopListFrgmnt"
    }

}
