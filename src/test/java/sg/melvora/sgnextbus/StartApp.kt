/*
 * This is a runnable demo rather than a check, since it asserts nothing. It passes once, within
 * 20000 ms, the nearby list shows at least one row with "min" and no row still containing "…". It
 * then prints the toolbar title, the tab titles and the nearby rows.
 */
package sg.melvora.sgnextbus

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import sg.melvora.sgnextbus.activity.MainActivity

/**
 * Starts the app as Android would, in Robolectric: the ETA stand-in on 127.0.0.1, the device near
 * Orchard Road with location allowed, then SGBusesApplication and MainActivity. Prints the first
 * screen and writes target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        TestSupport.useEtaServer()
        // Both calls come before the activity is built, so its first location and arrival requests
        // see them.
        TestSupport.placeDevice(1.3046, 103.8330)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitUntil(20000) { TestSupport.rows(list).any { it.contains("min") } && TestSupport.rows(list).none { it.contains("…") } }

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Toolbar: " + activity.findViewById<Toolbar>(R.id.toolbar).title)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        println("Nearby:")
        TestSupport.rows(list).forEach { println("  $it") }

        val root = activity.window.decorView
        // A failed capture, such as createBitmap rejecting a zero width or height, is printed
        // instead of failing the run.
        try {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/first-screen.png")
        } catch (e: Exception) {
            println("No screenshot: $e")
        }
    }
}
