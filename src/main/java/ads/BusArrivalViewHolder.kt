/*
 * Keeps one recycler row's views and switches which of its eight bound views are visible according
 * to a row style. The constructor looks up an optional header text view and binds the row layout
 * as ServiceRowBinder. The four handled styles in applyStyle each start from a known state: either
 * all views hidden and a few revealed, or all shown and a few hidden. Because of this, a reused
 * holder carries no visibility over from its previous style.
 */
package ads

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import databinding.ServiceRowBinder
import recycler.ViewHolder
import sg.melvora.sgnextbus.R

class BusArrivalViewHolder(itemView: View) : ViewHolder(itemView) {
    val headerTextView: TextView?
    lateinit var binding: ServiceRowBinder

    init {
        // The safe cast gives null when the row has no header_TextView or it is not a TextView, so
        // callers must null-check headerTextView.
        headerTextView = itemView.findViewById<View>(R.id.header_TextView) as? TextView
        // If binding fails or the result is not a ServiceRowBinder, the exception is only printed
        // and binding stays uninitialized, so applyStyle must not be called on such a holder.
        try {
            val viewBinding: ViewDataBinding? = DataBindingUtil.bind(itemView)
            binding = viewBinding!! as ServiceRowBinder
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    enum class BusItemStyle {
        HEADER,
        BUS,
        BUS_STOP,
        ADD_BOOKMARK_BUS,
        BUS_STOP_WITHOUT_ROAD
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    private fun hideAllViews() {
        hideView(binding.busNameTextView)
        hideView(binding.stopNameTextView)
        hideView(binding.busStopIdTextView)
        hideView(binding.operatorTextView)
        hideView(binding.roadTextView)
        hideView(binding.dotImageView)
        hideView(binding.arrowImageView)
        hideView(binding.largeRoadTextView)
    }

    private fun showView(view: View) {
        view.visibility = View.VISIBLE
    }

    private fun showAllViews() {
        showView(binding.busNameTextView)
        showView(binding.stopNameTextView)
        showView(binding.busStopIdTextView)
        showView(binding.operatorTextView)
        showView(binding.roadTextView)
        showView(binding.dotImageView)
        showView(binding.arrowImageView)
        showView(binding.largeRoadTextView)
    }

    /**
     * HEADER falls into the else branch and changes nothing, leaving whatever visibility the
     * holder last had.
     */
    fun applyStyle(style: BusItemStyle) {
        when (style) {
            BusItemStyle.BUS -> {
                hideAllViews()
                showView(binding.busNameTextView)
                showView(binding.operatorTextView)
                showView(binding.arrowImageView)
            }

            BusItemStyle.BUS_STOP -> {
                // BUS_STOP ends with stop name, stop id, road, dot and arrow visible.
                showAllViews()
                hideView(binding.busNameTextView)
                hideView(binding.operatorTextView)
                hideView(binding.largeRoadTextView)
            }

            BusItemStyle.ADD_BOOKMARK_BUS -> {
                hideAllViews()
                // The recursive BUS call hides everything again and reveals bus name, operator and
                // arrow; hiding the operator afterwards leaves only bus name and arrow.
                applyStyle(BusItemStyle.BUS)
                hideView(binding.operatorTextView)
            }

            BusItemStyle.BUS_STOP_WITHOUT_ROAD -> {
                hideAllViews()
                showView(binding.stopNameTextView)
                showView(binding.busStopIdTextView)
                showView(binding.arrowImageView)
            }

            else -> {
                // NOP
            }
        }
    }
}
