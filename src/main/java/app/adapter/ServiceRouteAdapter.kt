/*
 * Lists the stops of a service route in sections, one per road in list order, with the road name
 * as header. Each stop row shows its arrival timing and tags from a map keyed by stop. Header and
 * item holders share one class: headers use the header text view and items the data binding, each
 * set only when the inflated layout provides it. Row taps open the stop screen, long presses go to
 * onStopLongClick, and taps on the timing box go to a listener set through setTapListener; nothing
 * happens while none is set. openStop and onStopLongClick are open so subclasses can change those
 * actions.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import ads.AppConfig
import binding.ItemBusStopBinding
import listener.BusTapListener
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Road
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import java.util.LinkedList

/**
 * Lists the stops of each road, grouped by road
 */
open class ServiceRouteAdapter(private val data: LinkedList<Pair<Road, Array<Stop>>>, private val arrivalTimeData: Map<Stop, ArrivalTimeResult>) : SectionedRecyclerViewAdapter<ServiceRouteAdapter.RouteViewHolder>() {
    /**
     * The in-projection lets a listener typed on Stop or any supertype of Stop be set.
     */
    private var tapListener: BusTapListener<in Stop>? = null

    class RouteViewHolder(itemView: View) : SectionedViewHolder(itemView) {
        /**
         * This is set only when the inflated layout has header_TextView. onBindHeaderViewHolder
         * reads it, so the header layout must contain that view, or the read throws.
         */
        lateinit var header: TextView
        var binding: ItemBusStopBinding? = null
            private set

        init {
            itemView.findViewById<TextView>(R.id.header_TextView)?.let { header = it }

            // Any exception from binding is printed and binding stays null. Item binds use !!, so
            // item layouts must be data-binding layouts.
            try {
                this.binding = DataBindingUtil.bind(itemView)
            } catch (te: Exception) {
                te.printStackTrace()
            }
        }

    }

    override fun getSectionCount(): Int = data.size

    override fun getItemCount(section: Int): Int = data[section].second.size

    override fun getHeaderId(section: Int): Long {
        // header id is parsed in base 36 from part of the cleaned-up road name
        val i = data[section].first.name.toLowerCase()
        // The character class drops whitespace, digits and the '|' character. For example,
        // "Orchard Road" becomes "orchardroad" (11 characters).
        val noSpace = i.replace("[\\s|\\d]".toRegex(), "")
        val noFullStop = noSpace.replace(".", "")
        val noApostrophe = noFullStop.replace("'", "")
        // This keeps the second half minus the last character, so "orchardroad" gives substring(5,
        // 10) = "rdroa", read as base 36. The cleaned name needs at least two characters, and only
        // letters, or substring or toLong throws.
        val trimmed = noApostrophe.substring(noApostrophe.length / 2,
                noApostrophe.length - 1)
        return trimmed.toLong(36)
    }

    override fun getItemId(section: Int, position: Int): Long =
            data[section].second[position].id.toLong(36)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
        val layout: Int = when (viewType) {
            VIEW_TYPE_HEADER -> R.layout.item_generic_header
            else -> R.layout.item_bus_stop
        }

        val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return RouteViewHolder(itemView)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onBindHeaderViewHolder(holder: RouteViewHolder, section: Int, expanded: Boolean) {
        holder.header.text = data[section].first.name
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onBindViewHolder(viewHolder: RouteViewHolder, section: Int, relativePosition: Int, absolutePosition: Int) {
        // Find the bus stop
        val busStop = data[section].second[relativePosition]

        // Only item rows reach this method, and their binding is expected to be non-null here.
        viewHolder.binding!!.stop = busStop

        // Clicking on row
        viewHolder.itemView.setOnClickListener { view ->
            onRowClicked(this, section, relativePosition,
                    absolutePosition, view)
        }

        // Long clicking on row
        viewHolder.itemView.setOnLongClickListener { view ->
            onRowLongClicked(this, section,
                    relativePosition, absolutePosition, view)
        }

        // timing text
        val result = arrivalTimeData[busStop]
        // A stop missing from the map gives null, which clears the timing view, tags and bound
        // result of a recycled row.
        viewHolder.binding!!.busTimingsView.setData(result)
        viewHolder.binding!!.rTagsView.setRTags(
                result?.nextbus?.rtags
        )
        viewHolder.binding!!.busTimingsView.setOnClickListener { view ->
            onTimingsClicked(this,
                    viewHolder, busStop, view)
        }
        viewHolder.binding!!.arrivalTimeResult = result
    }

    override fun onBindFooterViewHolder(holder: RouteViewHolder, section: Int) {
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRowClicked(adapter: ServiceRouteAdapter, section: Int, relativePosition: Int, absolutePosition: Int, view: View) {
        adapter.openStop(view, section, relativePosition, absolutePosition)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRowLongClicked(adapter: ServiceRouteAdapter, section: Int, relativePosition: Int, absolutePosition: Int, view: View): Boolean {
        return adapter.onStopLongClick(view, section, relativePosition, absolutePosition)
    }

    private fun onTimingsClicked(adapter: ServiceRouteAdapter, viewHolder: RouteViewHolder, stop: Stop, @Suppress("UNUSED_PARAMETER") view: View) {
        adapter.tapListener?.onServiceStopClick(viewHolder.binding!!.busTimingsView, stop)
    }

    /**
     * Opens the stop screen with only the stop, without add-bookmark extras. The context must be
     * an Activity, because of the cast two lines below.
     */
    open fun openStop(view: View, section: Int, relativePosition: Int, @Suppress("UNUSED_PARAMETER") absolutePosition: Int) {
        val busStop = data[section].second[relativePosition]
        val context = view.context
        val intent = Intent(context, StopActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.busStopKey, busStop)
        context.startActivity(intent)
        (context as Activity).overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }

    @Suppress("UNUSED_PARAMETER")
    open fun onStopLongClick(view: View, section: Int, relativePosition: Int, absolutePosition: Int): Boolean {
        return false
    }

    fun setTapListener(tapListener: BusTapListener<in Stop>) {
        this.tapListener = tapListener
    }

    companion object {
        private val TAG = "ServiceRouteRVAdapter"
    }
}
