package sg.melvora.sgnextbus.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows the next bus's tags, such as "WAB"; hidden when there are none.
 */
class RTagsView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setRTags(rtags: String?) {
        text = rtags ?: ""
        visibility = if (rtags.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
