// Stand-in for Sceneform's PlaneRenderer (com.google.ar.sceneform.rendering): shows found planes.
package com.google.ar.sceneform.rendering;

import java.util.concurrent.CompletableFuture;

/** Whether detected planes are shown, and the material they are shown with. */
public class PlaneRenderer {
    private final CompletableFuture<Material> material = CompletableFuture.completedFuture(new Material(true));
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public CompletableFuture<Material> getMaterial() {
        return material;
    }
}
