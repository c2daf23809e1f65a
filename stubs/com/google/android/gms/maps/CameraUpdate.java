// Stand-in for Google Maps' CameraUpdate: a target and zoom, or bounds to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition apply() {
        if (bounds == null) {
            return new CameraPosition(target, zoom);
        }
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // Fits the larger span alone (0.01° gives about 15.1), unlike the SDK, which also weighs
        // the map view's size.
        float fit = (float) Math.min(21, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), fit);
    }
}
