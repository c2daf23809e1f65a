/*
 * Shows the stop list of a search response as rows. A tap opens the stop screen in add-bookmark
 * mode, carrying the tapped stop and the optional default group. onBindViewHolder wires each row's
 * click to onItemClick with the position read at bind time, and onItemClick reads the stop at that
 * position from the same list.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads.AppConfig
import ads.BusArrivalViewHolder
import listener.ItemClickListener
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.model.Group
import sg.melvora.sgnextbus.network.model.response.SearchResponse

class SearchResultAdapter(private val searchResponse: SearchResponse, private val defaultGroupToAddBookmark: Group?) : RecyclerView.Adapter<BusArrivalViewHolder>(), ItemClickListener {

    override fun getItemCount(): Int {
        // A null stop list gives no rows rather than failing.
        searchResponse.stopList?.let {
            return it.size
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusArrivalViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false)
        return BusArrivalViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BusArrivalViewHolder, position: Int) {
        holder.applyStyle(BusArrivalViewHolder.BusItemStyle.BUS_STOP)
        val stop = searchResponse.stopList?.get(position)
        holder.binding.stop = stop

        // The position is read once here, so the click handler uses the position the row had when
        // it was last bound.
        val holderPosVal = holder.adapterPosition
        holder.itemView.setOnClickListener { view -> onItemClick(view, holderPosVal) }
    }

    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(view.context, StopActivity::class.java)
        intent.putExtra(AppConfig.BundleKeys.busStopKey, searchResponse.stopList?.get(position))
        intent.putExtra(AppConfig.BundleKeys.addBookmarkModeKey, true)
        intent.putExtra(AppConfig.BundleKeys.groupKey, defaultGroupToAddBookmark)
        // The line after this one casts the view's context to Activity to set the slide-in
        // animation, so rows must live in an Activity context or that cast throws.
        view.context.startActivity(intent)
        (view.context as Activity).overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }
}
