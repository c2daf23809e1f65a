/*
 * Holds the views of a row that shows one service at a stop, looked up once by id, plus the
 * service, stop and arrival result set on it. Every setter stores its value and reruns
 * executeBindings. That call rewrites the title, the stop name and the detail text from the
 * current service and stop together.
 */
package databinding;

import android.view.View;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import sg.melvora.sgnextbus.R;
import sg.melvora.sgnextbus.model.Service;
import sg.melvora.sgnextbus.model.Stop;
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult;
import sg.melvora.sgnextbus.view.BusTimingsView;
import sg.melvora.sgnextbus.view.RTagsView;

/**
 * Binding of layout item_bus_at_stop: a service at a stop with its arrival times.
 */
public class ItemBusAtStopBinding extends ViewDataBinding {
    public final TextView titleText;
    public final TextView secondaryView;
    public final TextView detailView;
    public final BusTimingsView busTimingsView;
    public final RTagsView rTagsView;
    private Service service;
    private Stop stop;
    private ArrivalTimeResult arrivalTimeResult;

    public ItemBusAtStopBinding(View root) {
        super(root);
        titleText = root.findViewById(R.id.titleText);
        secondaryView = root.findViewById(R.id.secondaryView);
        detailView = root.findViewById(R.id.detailView);
        busTimingsView = root.findViewById(R.id.busTimingsView);
        rTagsView = root.findViewById(R.id.rTagsView);
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
        executeBindings();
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
        // A null service or stop blanks only its own texts, so setting just one of them leaves the
        // other's texts empty.
        titleText.setText(service == null ? "" : service.getName());
        secondaryView.setText(stop == null ? "" : stop.getName());
        // The detail line is the id, a bullet, then the road: stop id 01012 on Victoria St gives
        // "01012 • Victoria St", and a stop without a road gives "01012 • ".
        detailView.setText(stop == null ? "" : stop.getId() + " • " + (stop.getRoad() == null ? "" : stop.getRoad()));
    }
}
