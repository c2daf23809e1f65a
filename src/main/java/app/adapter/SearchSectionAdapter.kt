/*
 * Shows a search response as a sectioned list, with services in section 0 and stops in section 1,
 * each under a header. The base sectioned adapter asks for the section and item counts, creates
 * holders by view type, and calls the header and item bind methods. Each item bind attaches a
 * click handler that calls openItem with the row's section and positions, and openItem opens a
 * service or stop screen.
 */
package app.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ads.AppConfig
import ads.BusArrivalViewHolder
import database.ServicesDatabase
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.activity.ServiceActivity
import sg.melvora.sgnextbus.activity.StopActivity
import sg.melvora.sgnextbus.network.model.response.SearchResponse
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter

class SearchSectionAdapter(private val searchResponse: SearchResponse) : SectionedRecyclerViewAdapter<BusArrivalViewHolder>() {
    /**
     * Services are section 0 and stops section 1, so a stop list makes two sections even when the
     * service list is null. The count is 0, 1 or 2.
     */
    override fun getSectionCount(): Int {
        var count = 0
        if (searchResponse.serviceList != null) {
            count++
        }
        if (searchResponse.stopList != null) {
            count = 2
        }
        return count
    }

    override fun getItemCount(section: Int): Int {
        // Any other section number, or a null list for the asked section, counts 0 items.
        when (section) {
            0 -> {
                searchResponse.serviceList?.let {
                    return it.size
                }
            }
            1 -> {
                searchResponse.stopList?.let {
                    return it.size
                }
            }
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BusArrivalViewHolder {
        // Headers get the generic header layout; every other view type, items included, uses the
        // search result row layout.
        val layout: Int = when (viewType) {
            VIEW_TYPE_HEADER -> R.layout.item_generic_header
            else -> R.layout.item_search_result
        }
        val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return BusArrivalViewHolder(itemView)
    }


    override fun onBindHeaderViewHolder(holder: BusArrivalViewHolder, section: Int, expanded: Boolean) {
        holder.applyStyle(BusArrivalViewHolder.BusItemStyle.HEADER)
        val stringArray = holder.itemView.context.resources.getStringArray(R.array.search_types)
        // The search_types array must have an entry for each section index shown, 0 and 1 here.
        // The header text view is nullable on the holder, so a missing one leaves the text unset.
        holder.headerTextView?.text = stringArray[section]
    }

    override fun onBindViewHolder(viewHolder: BusArrivalViewHolder, section: Int, relativePosition: Int, absolutePosition: Int) {
        when (section) {
            0 -> {
                // Rows of both sections use the same holder class and item layout, so the matching
                // style is applied on every bind before the data is set.
                viewHolder.applyStyle(BusArrivalViewHolder.BusItemStyle.BUS)
                val service = searchResponse.serviceList?.get(relativePosition)
                viewHolder.binding.service = service

                // A company already on the service wins. Otherwise it is looked up by cid, with -1
                // when the service is missing. A null lookup clears the company of a recycled row.
                if (service?.company != null) {
                    viewHolder.binding.company = service.company
                } else {
                    val company = ServicesDatabase.getCompany(service?.cid ?: -1)
                    viewHolder.binding.company = company
                }
            }
            1 -> {
                viewHolder.applyStyle(BusArrivalViewHolder.BusItemStyle.BUS_STOP)
                viewHolder.binding.stop = searchResponse.stopList?.get(relativePosition)
            }
        }

        // The listener captures the section and positions from this bind, and openItem looks the
        // item up again from those values.
        viewHolder.itemView.setOnClickListener { view -> openItem(view, section, relativePosition, absolutePosition) }
    }

    override fun onBindFooterViewHolder(holder: BusArrivalViewHolder, section: Int) {
    }

    fun openItem(view: View, section: Int, relativePosition: Int, absolutePosition: Int) {
        // The intent stays null for a section other than 0 or 1, and openItem then returns without
        // starting anything.
        var intent: Intent? = null
        when (section) {
            0 -> {
                intent = Intent(view.context, ServiceActivity::class.java)
                intent.putExtra(AppConfig.BundleKeys.busKey, searchResponse.serviceList?.get(relativePosition))
            }
            1 -> {
                intent = Intent(view.context, StopActivity::class.java)
                intent.putExtra(AppConfig.BundleKeys.busStopKey, searchResponse.stopList?.get(relativePosition))
            }
        }

        if (intent == null) {
            return
        }

        // The context must be an Activity, because the next line casts it to set the transition
        // animation.
        view.context.startActivity(intent)
        (view.context as Activity).overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_stay_in_place)
    }
}
