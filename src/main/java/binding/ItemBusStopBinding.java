/*
 * Holds the views of a stop row, looked up by id once in the constructor, and the stop and arrival
 * result set on it. Each setter stores its value and reruns executeBindings, which writes the
 * stop's name and id into the two text views.
 */
package binding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import sg.melvora.sgnextbus.R;
import sg.melvora.sgnextbus.model.Stop;
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult;
import sg.melvora.sgnextbus.view.BusTimingsView;
import sg.melvora.sgnextbus.view.RTagsView;

/**
 * Binding of layout item_bus_stop: a stop on a service's route with the service's arrival times.
 */
public class ItemBusStopBinding extends ViewDataBinding {
    public final TextView stopNameTextView;
    public final TextView busStopIdTextView;
    public final BusTimingsView busTimingsView;
    public final RTagsView rTagsView;
    private Stop stop;
    private ArrivalTimeResult arrivalTimeResult;

    public ItemBusStopBinding(View root) {
        super(root);
        // findViewById returns null for an id that is not in the inflated layout, and the final
        // field then stays null.
        stopNameTextView = root.findViewById(R.id.stopNameTextView);
        busStopIdTextView = root.findViewById(R.id.busStopIdTextView);
        busTimingsView = root.findViewById(R.id.busTimingsView);
        rTagsView = root.findViewById(R.id.rTagsView);
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
        executeBindings();
    }

    public ArrivalTimeResult getArrivalTimeResult() {
        return arrivalTimeResult;
    }

    public void setArrivalTimeResult(ArrivalTimeResult arrivalTimeResult) {
        this.arrivalTimeResult = arrivalTimeResult;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // A null stop sets both texts to empty, so a recycled view does not keep the previous
        // row's values.
        stopNameTextView.setText(stop == null ? "" : stop.getName());
        busStopIdTextView.setText(stop == null ? "" : stop.getId());
    }
}
