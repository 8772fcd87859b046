// Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int fillColor;
    /**
     * Stroke color and width start at 0 here; Google Maps starts a circle's stroke at black and 10
     * pixels wide.
     */
    int strokeColor;
    float strokeWidth;

    public CircleOptions center(LatLng point) {
        center = point;
        return this;
    }

    /** In meters. */
    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
