package recycler

import android.view.View
import com.afollestad.sectionedrecyclerview.SectionedViewHolder

/**
 * A row holder that fits both plain and sectioned adapters.
 */
open class ViewHolder(itemView: View) : SectionedViewHolder(itemView)
