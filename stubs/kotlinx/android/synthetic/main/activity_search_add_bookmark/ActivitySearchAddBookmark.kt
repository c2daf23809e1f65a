// Stand-in for the view properties that the Kotlin Android Extensions plugin (not served)
// generated for layout activity_search_add_bookmark.
package kotlinx.android.synthetic.main.activity_search_add_bookmark

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import sg.melvora.sgnextbus.R

val Activity.searchView: SearchView get() = findViewById(R.id.searchView)
val Activity.search_progress: View get() = findViewById(R.id.search_progress)
val Activity.mapview: MapView get() = findViewById(R.id.mapview)
val Activity.searchResultList: RecyclerView get() = findViewById(R.id.searchResultList)
