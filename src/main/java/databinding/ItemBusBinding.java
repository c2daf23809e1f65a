/*
 * Holds the four views of a service row, found by id once in the constructor, and the service set
 * on it. setService stores the service and reruns executeBindings, which writes the service's name
 * into busNameTextView.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import sg.melvora.sgnextbus.R;
import sg.melvora.sgnextbus.model.Service;
import sg.melvora.sgnextbus.view.BusTimingsView;
import sg.melvora.sgnextbus.view.RTagsView;

/**
 * Binding of layout item_bus: a service at the stop shown, with its arrival times or, in
 * add-bookmark mode, an add button.
 */
public class ItemBusBinding extends ViewDataBinding {
    public final TextView busNameTextView;
    public final BusTimingsView arrivalTimesView;
    public final RTagsView rTagsView;
    public final Button addBookmarkButton;
    private Service service;

    public ItemBusBinding(View root) {
        super(root);
        busNameTextView = root.findViewById(R.id.busNameTextView);
        arrivalTimesView = root.findViewById(R.id.arrivalTimesView);
        rTagsView = root.findViewById(R.id.rTagsView);
        addBookmarkButton = root.findViewById(R.id.addBookmarkButton);
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // Only the name is bound here. The adapter sets arrival times, tags, button visibility and
        // click listeners on the public views directly.
        busNameTextView.setText(service == null ? "" : service.getName());
    }
}
