/*
 * Lists service-and-stop pairs as rows, each showing arrival timing and tags looked up from a map
 * keyed by the pair's string form. Binding attaches three handlers: the timing box goes to
 * onServiceStopClick, a row tap to onItemClick, and a long press to onItemLongClick. The last two
 * receive the position read at bind time. Here the timing tap does nothing and a long press
 * returns false, so the press is not consumed; the class is open, so subclasses can override these
 * members. A row tap opens a map screen with the pair and its timing, using a shared-element
 * transition.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import ads.AppConfig
import databinding.ItemBusAtStopBinding
import listener.BusTapListener
import listener.ItemClickListener
import listener.ItemLongClickListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.ServiceAndStopMapActivity
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult

/**
 * Bus at stop, represents a row in the list
 */
open class ServiceAndStopListAdapter internal constructor(
        private val dataList: List<Pair<Service, Stop>>,
        private var timeResultMap: HashMap<String, ArrivalTimeResult>) : RecyclerView.Adapter
<ServiceAndStopListAdapter.ServiceAndStopViewHolder>(), ItemClickListener, ItemLongClickListener, BusTapListener<Pair<Service, Stop>> {

    class ServiceAndStopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The binding is non-null, or the constructor throws, so the item layout must be a
         * data-binding layout of this type.
         */
        var binding: ItemBusAtStopBinding = DataBindingUtil.bind<ViewDataBinding>(itemView)!! as ItemBusAtStopBinding
            private set
    }

    companion object {
        val tag = "ServiceAndStopListRVAdp"
    }

    override fun onServiceStopClick(view: View, data: Pair<Service, Stop>) {

    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemId(position: Int): Long  {
        val bs = dataList[position]
        // Joins the service name and stop id and parses the result in base 36. For example, name
        // "10" and stop id "01012" give "1001012" read as base 36. Any character other than a
        // digit or letter makes toLong throw.
        return String.format("%s%s", bs.first.name, bs.second.id).toLong(36)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceAndStopViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_bus_at_stop, parent, false)

        return ServiceAndStopViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ServiceAndStopViewHolder, position: Int) {
        val bs = dataList[position]

        holder.binding.service = bs.first
        holder.binding.stop = bs.second

        // Service / stop box
        holder.binding.busTimingsView.setOnClickListener { view -> onServiceStopClicked(this, bs, view) }

        // Timing text
        val r = timeResultMap[bs.toString()]
        holder.binding.arrivalTimeResult = r
        holder.binding.busTimingsView.setData(r)

        // R-tags
        holder.binding.rTagsView.setRTags((
                r?.nextbus?.rtags))

        // Clicking on row
        val pos = holder.adapterPosition
        holder.itemView.setOnClickListener { view -> onRowClicked(this, pos, view) }

        // Long clicking on row
        holder.itemView.setOnLongClickListener { view -> onRowLongClicked(this, pos, view) }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onServiceStopClicked(adapter: ServiceAndStopListAdapter, serviceStopPair: Pair<Service, Stop>, view: View) {
        adapter.onServiceStopClick(view, serviceStopPair)
    }

    private fun onRowClicked(adapter: ServiceAndStopListAdapter, position: Int, view: View) {
        adapter.onItemClick(view, position)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRowLongClicked(adapter: ServiceAndStopListAdapter, position: Int, view: View): Boolean {
        return adapter.onItemLongClick(view, position)
    }

    override fun onItemLongClick(view: View, position: Int): Boolean {
        return false
    }

    override fun onItemClick(view: View, position: Int) {
        val pair = dataList[position]
        val context = view.context
        val intent = Intent(context, ServiceAndStopMapActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.serviceKey, pair.first)
        intent.putExtra(AppConfig.BundleKeys.stopKey, pair.second)
        // Uses the same key as onBindViewHolder, so the map screen gets the timing shown on the
        // row, or null.
        intent.putExtra(AppConfig.BundleKeys.timingKey, timeResultMap[pair.toString()])

        // The context must be an Activity for the scene transition. The tapped row is the shared
        // element under the named transition string.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as Activity,
                view, view.context.getString(R.string.transition_name_bus_at_stop_item))

        ContextCompat.startActivity(context, intent, options.toBundle())
    }
}
