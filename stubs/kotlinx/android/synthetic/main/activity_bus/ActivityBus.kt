// Stand-in for the view properties that the Kotlin Android Extensions plugin (not served)
// generated for layout activity_bus.
package kotlinx.android.synthetic.main.activity_bus

import android.app.Activity
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import sg.melvora.sgnextbus.R

val Activity.pager: ViewPager get() = findViewById(R.id.pager)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.progress: View get() = findViewById(R.id.progress)
