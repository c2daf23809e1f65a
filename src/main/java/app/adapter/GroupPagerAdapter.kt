/*
 * Supplies the pages of a ViewPager2: page 0 is a nearby-stops fragment, and each later page is a
 * list fragment for one group. The page count is therefore the stored group count plus one.
 */
package app.adapter

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import database.GroupDatabase
import app.fragment.NearbyStopsFragment
import app.fragment.ServiceAndStopListFragment

class GroupPagerAdapter(fm: FragmentManager, private val lifecycle: Lifecycle, private val context: Context) : FragmentStateAdapter(fm, lifecycle) {
    override fun createFragment(position: Int): Fragment {
        // create new fragments
        val fragment: Fragment
        val bundle = Bundle()
        if (position == 0) {
            fragment = NearbyStopsFragment()
        } else {
            fragment = ServiceAndStopListFragment()
            // Page positions are shifted by one for the nearby page. For example, with 3 groups
            // there are 4 pages, and page 2 shows group index 1.
            bundle.putInt(ServiceAndStopListFragment.groupIndexKey, position - 1)
        }
        fragment.arguments = bundle
        return fragment
    }

    override fun getItemCount(): Int {
        val groupDO = GroupDatabase.get(context)
        return groupDO.groupCount + 1
    }
}
