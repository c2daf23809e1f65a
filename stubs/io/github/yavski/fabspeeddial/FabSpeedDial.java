// Stand-in for the FabSpeedDial library (not served): a round button that opens its menu
// (the layout's fabMenu attribute) as a popup and hands the chosen item to the menu listener.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;

public class FabSpeedDial extends Button {
    public interface MenuListener {
        boolean onMenuItemSelected(MenuItem menuItem);
    }

    private final int menuRes;
    private MenuListener menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuRes = attrs == null ? 0 : attrs.getAttributeResourceValue(null, "fabMenu", 0);
        setOnClickListener(v -> openMenu());
    }

    public void setMenuListener(MenuListener listener) {
        menuListener = listener;
    }

    public PopupMenu openMenu() {
        PopupMenu popup = new PopupMenu(getContext(), this);
        if (menuRes != 0) popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(item -> menuListener != null && menuListener.onMenuItemSelected(item));
        popup.show();
        return popup;
    }
}
