// Stand-in for the FabSpeedDial library's SimpleMenuListenerAdapter.
package io.github.yavski.fabspeeddial;

import android.view.MenuItem;

public class SimpleMenuListenerAdapter implements FabSpeedDial.MenuListener {
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }
}
