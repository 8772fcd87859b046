// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): the map in a SupportMapFragment.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the code gives it: markers, circles, the camera, padding, UI settings, the info
 * window adapter and its click listener. Nothing is drawn: the map's view shows the camera in its
 * content description ("map LAT,LNG zoom Z") and each marker as a small view whose content
 * description is "marker LAT,LNG". Tapping a marker shows its info window in the map's view (the
 * adapter's view, or a plain one with the marker's title and snippet); tapping the window calls
 * the OnInfoWindowClickListener with the marker, tapping the map elsewhere closes it.
 */
public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final int PIN_SIZE = 24;

    private final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private View infoWindow;

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.setContentDescription("map");
        view.setOnClickListener(v -> hideInfoWindow());
    }

    public Marker addMarker(MarkerOptions options) {
        View pin = new View(view.getContext());
        Marker marker = new Marker(options, () -> removeMarker(pin));
        markers.add(marker);
        pin.setTag(marker);
        pin.setContentDescription("marker " + marker.getPosition());
        pin.setBackgroundColor(Color.RED);
        // This only opens the window; Google Maps by default also centres the camera on the
        // marker.
        pin.setOnClickListener(v -> showInfoWindow(marker));
        // Every pin sits at the top-left corner, not at its position.
        view.addView(pin, new FrameLayout.LayoutParams(PIN_SIZE, PIN_SIZE));
        return marker;
    }

    private void removeMarker(View pin) {
        if (infoWindow != null && infoWindow.getTag() == pin.getTag()) {
            hideInfoWindow();
        }
        markers.remove(pin.getTag());
        view.removeView(pin);
    }

    public Circle addCircle(CircleOptions options) {
        Circle[] circle = new Circle[1];
        circle[0] = new Circle(options, () -> circles.remove(circle[0]));
        circles.add(circle[0]);
        return circle[0];
    }

    public void clear() {
        hideInfoWindow();
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        view.setContentDescription("map " + update.target + " zoom " + update.zoom);
    }

    /** Arrives at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            if (contents == null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            frame.addView(contents);
            window = frame;
        }
        window.setTag(marker);
        // This window is a live view, so its children can take clicks; Google Maps draws the
        // window as an image.
        window.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
    }
}
