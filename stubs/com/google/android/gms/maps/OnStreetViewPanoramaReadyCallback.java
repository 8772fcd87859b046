// Stand-in for Google Maps' OnStreetViewPanoramaReadyCallback (com.google.android.gms.maps).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
