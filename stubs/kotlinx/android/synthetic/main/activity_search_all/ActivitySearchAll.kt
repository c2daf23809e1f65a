// Stand-in for the view properties that the Kotlin Android Extensions plugin (not served)
// generated for layout activity_search_all.
package kotlinx.android.synthetic.main.activity_search_all

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import sg.melvora.sgnextbus.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.searchResults: RecyclerView get() = findViewById(R.id.searchResults)
val Activity.progress: View get() = findViewById(R.id.progress)
val Activity.emptyText: TextView get() = findViewById(R.id.emptyText)
