/*
 * Holds the views of a search-result row, found by id once, together with the service, stop and
 * operator set on it. Each setter stores its value and reruns executeBindings, which rewrites
 * every text view from all three values. The order of the setter calls therefore does not change
 * the final text. executeBindings leaves the dot and arrow images as they are.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.ViewDataBinding;
import sg.melvora.sgnextbus.R;
import sg.melvora.sgnextbus.model.Company;
import sg.melvora.sgnextbus.model.Service;
import sg.melvora.sgnextbus.model.Stop;

/**
 * Binding of layout item_search_result: a service (with its operator) or a stop (with its code
 * and road); BusArrivalViewHolder shows the views of one style.
 */
public class ServiceRowBinder extends ViewDataBinding {
    public final TextView busNameTextView;
    public final TextView stopNameTextView;
    public final TextView busStopIdTextView;
    public final TextView operatorTextView;
    public final TextView roadTextView;
    public final ImageView dotImageView;
    public final ImageView arrowImageView;
    public final TextView largeRoadTextView;
    private Service service;
    private Stop stop;
    private Company company;

    /**
     * The lookups happen once here, so a rebind does no searching for views.
     */
    public ServiceRowBinder(View root) {
        super(root);
        busNameTextView = root.findViewById(R.id.busNameTextView);
        stopNameTextView = root.findViewById(R.id.stopNameTextView);
        busStopIdTextView = root.findViewById(R.id.busStopIdTextView);
        operatorTextView = root.findViewById(R.id.operatorTextView);
        roadTextView = root.findViewById(R.id.roadTextView);
        dotImageView = root.findViewById(R.id.dotImageView);
        arrowImageView = root.findViewById(R.id.arrowImageView);
        largeRoadTextView = root.findViewById(R.id.largeRoadTextView);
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

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
        executeBindings();
    }

    @Override
    protected void executeBindings() {
        // An unset value gives empty text, so a row with only a service leaves the stop fields
        // blank, and a row with only a stop leaves the service fields blank.
        busNameTextView.setText(service == null ? "" : service.getName());
        operatorTextView.setText(company == null ? "" : company.getName());
        stopNameTextView.setText(stop == null ? "" : stop.getName());
        busStopIdTextView.setText(stop == null ? "" : stop.getId());
        // The same road text goes into both the small and the large road views; a null stop or a
        // stop with no road writes an empty string to each.
        String road = stop == null || stop.getRoad() == null ? "" : stop.getRoad();
        roadTextView.setText(road);
        largeRoadTextView.setText(road);
    }
}
