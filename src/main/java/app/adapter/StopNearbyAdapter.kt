/*
 * Lists nearby stops as sections, each headed by its stop and holding one row per service at that
 * stop, with arrival results looked up by the (stop, service) pair. The sectioned base adapter
 * calls getSectionCount and getItemCount(section) to lay out headers and rows. It then sends
 * binding to onBindHeaderViewHolder or onBindViewHolder, passing the section and the row's
 * position inside it. Header and row ids come from base-36 parsing of stop ids and service names.
 * Tapping a row opens the map screen, tapping its timings goes to an optional section listener,
 * and long presses go to the overridable onRowLongClick.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import ads.AppConfig
import databinding.ItemBusAtStopBinding
import listener.SectionTapListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import java.util.LinkedList
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder

open class StopNearbyAdapter(data: LinkedList<Pair<Stop, Array<Service>>>,
                        arrivalTimeData: Map<Pair<Stop, Service>, ArrivalTimeResult>) : SectionedRecyclerViewAdapter<StopNearbyAdapter.StopViewHolder>() {
    private val data : LinkedList<Pair<Stop, Array<Service>>> = data
    private var tapSectionedListener : SectionTapListener<in Service>? = null
    private val arrivalTimeData : Map<Pair<Stop, Service>, ArrivalTimeResult> = arrivalTimeData
    
    override fun getItemCount(section : Int) : Int {
        return data[section].second.size
    }

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : StopViewHolder {
        // Headers and rows share StopViewHolder, and only the inflated layout differs by view
        // type.
        val v = LayoutInflater.from(parent.context).inflate(if (viewType == VIEW_TYPE_HEADER) R.layout.item_bus_stop_header else R.layout.item_bus_at_stop,
                parent,
                false)
        return StopViewHolder(v)
    }

    override fun getHeaderId(section : Int) : Long {
        // Characters up to and including space are trimmed and the rest is lowercased, then read
        // in base 36. For example, " 01012 " becomes "01012", which is 36^3 + 36 + 2 = 46694.
        val stopId = data[section].first.id
        // Trim whitespace from the id and lowercase it.
        val actualIdBuilder = stopId.trim({ it <= ' ' })
                .toLowerCase()
        // Convert id to a base-36 value and return it.
        return java.lang.Long.parseLong(actualIdBuilder, 36)
    }

    override fun getItemId(section : Int, position : Int) : Long {
        val stop = data[section].first
        val service = data[section].second[position]
        // Joins the stop id and the service name, lowercases them and strips whitespace, '|' and
        // '/', so stop "01012" with service "961M" gives "01012961m". parseLong throws
        // NumberFormatException if the cleaned string holds other characters or exceeds the Long
        // range.
        return java.lang.Long.parseLong(
                String.format("%s%s", stop.id, service!!.name)
                        .toLowerCase()
                        .replace("[\\s|/]".toRegex(), ""), 36)
    }

    override fun onBindHeaderViewHolder(holder : StopViewHolder, section : Int, sticky : Boolean) {
        val stop = data[section].first
        holder.stopIdTextView.setText(stop.id)
        holder.stopNameTextView.setText(stop.name)
    }

    override fun onBindViewHolder(viewHolder : StopViewHolder, section : Int, relativePosition : Int, absolutePosition : Int) {
        val stop = data[section].first
        val service = data[section].second[relativePosition]

        // binding is null when bind failed in the holder, and the !! then throws; rows need
        // item_bus_at_stop to bind.
        viewHolder.binding!!.setService(service)
        viewHolder.binding!!.setStop(stop)

        // Adjustments in layout
        val sizeIn = 45
        // Rows here use a 45 sp title and hide the secondary and detail views.
        viewHolder.binding!!.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeIn.toFloat())
        viewHolder.binding!!.secondaryView.setVisibility(View.GONE)
        viewHolder.binding!!.detailView.setVisibility(View.GONE)

        // Click listener
        viewHolder.itemView.setOnClickListener { view -> openServiceMap(view, section, relativePosition, absolutePosition) }
        // The Boolean from onRowLongClick decides whether the long press is consumed.
        viewHolder.itemView.setOnLongClickListener { view -> onRowLongClick(view, section, relativePosition, absolutePosition) }

        // Timings
        val data = arrivalTimeData[Pair(stop, service!!)]
        // From here on, data is the local arrival result, which shadows the list field. The lookup
        // depends on Pair equality over Stop and Service, and a missing entry passes null to both
        // views.
        viewHolder.binding!!.setArrivalTimeResult(data)
        viewHolder.binding!!.busTimingsView.setData(data)
        viewHolder.binding!!.rTagsView.setRTags(if (data != null && data.nextbus != null) data.nextbus!!.rtags else null)
        // The listener gets the section and the service, not the row position.
        viewHolder.binding!!.busTimingsView.setOnClickListener { view ->
            if (tapSectionedListener != null) tapSectionedListener!!.onRowTapped(view, section, service)
        }
    }

    /**
     * Open a new activity that draws the bus map for the matching stop
     *
     * @param relativePosition position of the service in the section
     */
    open fun openServiceMap(view : View, section : Int, relativePosition : Int, absolutePosition : Int) {
        val stop = data[section].first
        val service = data[section].second[relativePosition]
        val context = view.context
        val intent = Intent(context, ServiceAndStopMapActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.serviceKey, service)
        intent.putExtra(AppConfig.BundleKeys.stopKey, stop)
        // Add arrival time as extra
        intent.putExtra(AppConfig.BundleKeys.timingKey, arrivalTimeData[Pair(stop, service!!)])

        // The view's context is cast to Activity, so rows must live in an Activity; any other
        // context type throws ClassCastException.
        val activity = context as Activity
        // The tapped row is the shared element and is matched in the new screen by the transition
        // name string.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                view,
                view.context.getString(R.string.transition_name_bus_at_stop_item))
        ContextCompat.startActivity(activity, intent, options.toBundle())
        // Called right after starting, this sets the slide-in and stay-in-place animations for
        // this switch.
        activity.overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }

    /**
     * Footers bind nothing.
     */
    override fun onBindFooterViewHolder(holder : StopViewHolder, section : Int) {
    }

    override fun getSectionCount() : Int {
        return data.size
    }

    fun setTapSectionedListener(tapSectionedListener : SectionTapListener<in Service>) {
        this.tapSectionedListener = tapSectionedListener
    }

    open fun onRowLongClick(view : View, section : Int, relativePosition : Int, absolutePosition : Int) : Boolean {
        throw NullPointerException()
    }

    class StopViewHolder(itemView : View) : SectionedViewHolder(itemView) {
        /**
         * These stay uninitialised on a row layout that lacks the ids, and reading them then
         * throws UninitializedPropertyAccessException; only header binding reads them.
         */
        lateinit var stopIdTextView : TextView
        lateinit var stopNameTextView : TextView
        var binding : ItemBusAtStopBinding? = null

        init {
            val stopId = itemView.findViewById<View>(R.id.busStopId) as TextView?
            val stopName = itemView.findViewById<View>(R.id.stopName) as TextView?
            if (stopId != null) {
                stopIdTextView = stopId
            }
            if (stopName != null) {
                stopNameTextView = stopName
            }
            // Any exception from bind is caught and printed, which leaves binding null instead of
            // failing construction.
            try {
                binding = DataBindingUtil.bind(itemView)
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {

        private val TAG = "StopNearbyRVAdapter"
    }
}
