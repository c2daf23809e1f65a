// Stand-in for Google Maps' GoogleMap (play-services-maps is not served): keeps the markers,
// polylines, camera and listeners that the app sets, and draws nothing.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        // The idle listener runs inside this call; the SDK reports idle later, once the camera
        // stops.
        camera = update.apply();
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Jumps and calls onFinish at once; the SDK animates first.
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Accepts any text starting with '[' without parsing it; the SDK returns false for style
        // JSON it cannot parse.
        return style != null && style.getJson().trim().startsWith("[");
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /**
     * The adapter is dropped; the SDK builds info windows with it.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }
}
