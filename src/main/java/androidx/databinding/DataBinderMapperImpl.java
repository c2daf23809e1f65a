/*
 * Turns a layout's root tag into the binding object for that view, and builds each binding around
 * the given root.
 */
package androidx.databinding;

import android.view.View;
import binding.ItemBusStopBinding;
import databinding.ItemBusAtStopBinding;
import databinding.ItemBusBinding;
import databinding.ServiceRowBinder;

/**
 * Maps each binding layout's root tag to its binding class.
 */
public class DataBinderMapperImpl implements DataBindingUtil.Mapper {
    @Override
    public ViewDataBinding getDataBinder(View root, String layoutTag) {
        // Any tag not listed here, including another version suffix of a listed layout, yields
        // null rather than a binding.
        switch (layoutTag) {
            case "layout/item_bus_at_stop_0":
                return new ItemBusAtStopBinding(root);
            case "layout/item_bus_0":
                return new ItemBusBinding(root);
            case "layout/item_bus_stop_0":
                return new ItemBusStopBinding(root);
            case "layout/item_search_result_0":
                return new ServiceRowBinder(root);
            default:
                return null;
        }
    }
}
