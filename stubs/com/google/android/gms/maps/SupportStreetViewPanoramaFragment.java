// Stand-in for Google Maps' SupportStreetViewPanoramaFragment (com.google.android.gms.maps).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A plain placeholder view, one solid colour; getStreetViewPanoramaAsync hands the panorama over on the main thread. */
public class SupportStreetViewPanoramaFragment extends Fragment {
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new View(inflater.getContext());
        view.setBackgroundColor(0xFF9E9E9E);
        return view;
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        // Unlike Google Maps, this does not wait for the view.
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(new StreetViewPanorama(view)));
    }
}
