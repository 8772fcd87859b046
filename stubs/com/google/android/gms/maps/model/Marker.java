// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a marker on the map.
package com.google.android.gms.maps.model;

/** Its options as given when added; remove takes it off its map (the map's onRemove). */
public final class Marker {
    private final MarkerOptions options;
    private final Runnable onRemove;
    private float zIndex;

    public Marker(MarkerOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        onRemove.run();
    }
}
