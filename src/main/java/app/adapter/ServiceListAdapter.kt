/*
 * Shows one row per Service and fills each row's arrival times and tags from a map keyed by
 * service name. onBindViewHolder reads the list and the map and wires four optional listeners that
 * are held in fields. The setters can be called at any time, because the click lambdas read those
 * fields only when a tap happens. The addBookmarkMode flag switches every row between an
 * add-bookmark button and the arrival times view.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemBusBinding
import listener.AddBookmarkTapListener
import listener.BusTapListener
import listener.ItemClickListener
import listener.ItemLongClickListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult
import java.util.HashMap

/**
 * RecyclerView Adapter for displaying a list of services
 */

class ServiceListAdapter(private val dataList : List<Service>, private val timeResultMap : HashMap<String, ArrivalTimeResult>, private var addBookmarkMode : Boolean) : RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder>() {
    /**
     * Each listener stays null until its setter runs, and a tap whose listener is null does
     * nothing.
     */
    private var itemClickListener : ItemClickListener? = null
    private var itemLongClickListener : ItemLongClickListener? = null
    private var busTapListener : BusTapListener<in Service>? = null
    private var addBookmarkTapListener : AddBookmarkTapListener<in Service>? = null
    
    override fun getItemCount() : Int {
        return dataList.size
    }
    
    /**
     * The service name is read as a base-36 number to form the stable id, so "10" gives 36 and
     * "2A" gives 82. A name with characters other than digits and letters makes parseLong throw
     * NumberFormatException.
     */
    override fun getItemId(position : Int) : Long {
        return java.lang.Long.parseLong(dataList[position].name, 36)
    }
    
    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : ServiceViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bus,
                parent,
                false)
        return ServiceViewHolder(v)
    }
    
    override fun onBindViewHolder(holder : ServiceViewHolder, i : Int) {
        val service = dataList[i]
        holder.binding.setService(service)
        // A service with no entry in the map gets null, which is passed on to the arrival view,
        // and no tags are set.
        val time = timeResultMap[service.name]
        holder.binding.arrivalTimesView.setData(time)
        holder.binding.rTagsView.setRTags(if (time != null && time.nextbus != null) time.nextbus!!.rtags else null)
        // The position is read once at bind time and captured by the lambdas below.
        val adapterPosition = holder.adapterPosition
        holder.itemView.setOnClickListener { view -> if (itemClickListener != null) itemClickListener!!.onItemClick(view, adapterPosition) }
        holder.itemView.setOnLongClickListener { view ->
            // The listener's result tells whether the long press is consumed. Unconsumed, the
            // plain click listener also fires on release.
            if (itemLongClickListener != null) itemLongClickListener!!.onItemLongClick(
                    view,
                    adapterPosition) else false
        }
        holder.binding.addBookmarkButton.setOnClickListener { view ->
            if (addBookmarkTapListener != null) {
                // This handler looks up the service by the captured position, while the arrival
                // times handler below uses the bound service object directly.
                addBookmarkTapListener!!.onAddBookmark(view, dataList[adapterPosition])
            }
        }
        holder.binding.arrivalTimesView.setOnClickListener { view ->
            if (busTapListener != null) {
                busTapListener!!.onServiceStopClick(view, service)
            }
        }
        // Exactly one of the two views is shown: the button in add-bookmark mode, otherwise the
        // arrival times.
        holder.binding.addBookmarkButton.setVisibility(if (addBookmarkMode) View.VISIBLE else View.GONE)
        holder.binding.arrivalTimesView.setVisibility(if (addBookmarkMode) View.GONE else View.VISIBLE)
    }
    
    fun setItemClickListener(itemClickListener : ItemClickListener) {
        this.itemClickListener = itemClickListener
    }
    
    fun setItemLongClickListener(itemLongClickListener : ItemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener
    }
    
    fun setBusTapListener(busTapListener : BusTapListener<in Service>) {
        this.busTapListener = busTapListener
    }
    
    fun setAddBookmarkTapListener(addBookmarkTapListener : AddBookmarkTapListener<in Service>) {
        this.addBookmarkTapListener = addBookmarkTapListener
    }
    
    /**
     * Holds the data binding of a service row.
     */
    class ServiceViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val binding : ItemBusBinding
        
        // Constructor
        init {
            // If bind yields null, the !! throws here while the holder is being built, not at the
            // first use of binding.
            binding = DataBindingUtil.bind<ItemBusBinding>(itemView)!!
        }
    }
    
    companion object {
        
        private val TAG = "ServiceAndStopListRVAdapter"
    }
}
