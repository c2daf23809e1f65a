/*
 * Text view that turns an arrival-time result into one line: it picks a string resource by the
 * result's state and, for a valid result, joins up to three bus times.
 */
package sg.melvora.sgnextbus.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.UpcomingBus
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult

/**
 * Shows an arrival-time result: loading, not available, or the minutes until the next three buses.
 */
class BusTimingsView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setData(result: ArrivalTimeResult?) {
        // A null result makes result?.state null and lands on the first branch.
        text = when (result?.state) {
            null -> context.getString(R.string.timing_none)
            ArrivalTimeResult.State.LOADING -> context.getString(R.string.timing_loading)
            ArrivalTimeResult.State.NOT_AVAILABLE -> context.getString(R.string.timing_not_available)
            ArrivalTimeResult.State.VALID_RESULT -> {
                // Missing buses are dropped, so a valid result with only nextbus shows one time,
                // and one with none falls back to the not-available text.
                val buses = listOfNotNull(result.nextbus, result.subsequentbus, result.thirdbus)
                if (buses.isEmpty()) context.getString(R.string.timing_not_available)
                else buses.joinToString("   ") { minutes(it) }
            }
        }
    }

    private fun minutes(bus: UpcomingBus): String {
        // Zero or negative minutes show the arriving text; a time of 3 fills the minutes string
        // with 3.
        return if (bus.time <= 0) context.getString(R.string.timing_arriving)
        else context.getString(R.string.timing_minutes, bus.time)
    }
}
