// Stand-in for Google Maps' Marker: a marker kept on the stand-in map until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        // The options' icon is dropped; Google's marker draws it.
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        // Only sets a flag; nothing is drawn.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
    }
}
