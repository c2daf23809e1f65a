// Stand-in for Google Maps' UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean mapToolbarEnabled = true;

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        // The flag is only stored here; Google's UiSettings changes the map's controls.
        zoomControlsEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
