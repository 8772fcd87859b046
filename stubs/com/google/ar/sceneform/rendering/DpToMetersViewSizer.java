// Stand-in for Sceneform's DpToMetersViewSizer (com.google.ar.sceneform.rendering).
package com.google.ar.sceneform.rendering;

/** Sizes a view in the scene by how many dp make one meter. */
public class DpToMetersViewSizer {
    private final int dpPerMeters;

    public DpToMetersViewSizer(int dpPerMeters) {
        this.dpPerMeters = dpPerMeters;
    }

    public int getDpPerMeters() {
        return dpPerMeters;
    }
}
