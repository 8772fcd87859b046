// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model): a circle on the map.
package com.google.android.gms.maps.model;

/** Its options as given when added; remove takes it off its map (the map's onRemove). */
public final class Circle {
    private final CircleOptions options;
    private final Runnable onRemove;

    public Circle(CircleOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }
}
