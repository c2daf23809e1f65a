/*
 * Builds one ServiceRouteStopListFragment page per direction of a service and passes the service
 * and the direction id in the page's arguments. With an empty direction list, a single fallback
 * page is made that stores direction id -1 and is titled "Route 1".
 */
package app.adapter

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import ads.AppConfig
import app.fragment.ServiceRouteStopListFragment
import sg.melvora.sgnextbus.model.Direction
import sg.melvora.sgnextbus.model.Service
import java.util.Locale

/**
 * A PagerAdapter with one page of stops for each [Direction] of a [Service].
 */
class ServicePagerAdapter(fm : FragmentManager, private val service : Service, directionList : List<Direction>) : FragmentStatePagerAdapter(fm) {
    private val directions = directionList
    
    override fun getItem(position: Int): Fragment {
        val fragment = ServiceRouteStopListFragment()
        val args = Bundle()
        args.putParcelable(AppConfig.BundleKeys.busKey, service)
        args.putInt(AppConfig.BundleKeys.directionKey,
                if (directions.isNotEmpty()) directions[position].id else -1)
        fragment.arguments = args
        return fragment
    }
    
    /**
     * With no directions there is still one fallback page, titled "Route 1".
     */
    override fun getCount(): Int {
        return if (directions.isEmpty()) 1 else directions.size
    }
    
    override fun getPageTitle(position: Int): CharSequence? {
    if (directions.isEmpty()) {
            return String.format(Locale.getDefault(), "Route %d", position + 1)
    }
    
        // When origin and destination match, the title is that one name; otherwise "A -\n B" puts
        // the two ends on separate lines.
        val direction = directions[position]
        // Show only 2 lines
        return if (direction.originStop == direction.destStop) direction.originStop else String.format("%s -\n %s", direction.originStop, direction.destStop)
    
    }
}
