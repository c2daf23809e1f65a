// Stand-in for the view properties that the Kotlin Android Extensions plugin (not served)
// generated for layout fragment_nearby, read from its root view.
package kotlinx.android.synthetic.main.fragment_nearby.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import sg.melvora.sgnextbus.R

val View.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val View.swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
val View.nearby_empty_state: View get() = findViewById(R.id.nearby_empty_state)
val View.nearby_empty_state_text: TextView get() = findViewById(R.id.nearby_empty_state_text)
val View.retryButton: Button get() = findViewById(R.id.retryButton)
