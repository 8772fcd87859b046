// Stand-in for Sceneform's Renderable (com.google.ar.sceneform.rendering): what a node shows.
package com.google.ar.sceneform.rendering;

/** Drawing settings shared by models and views. */
public abstract class Renderable {
    private boolean shadowCaster = true;
    private boolean shadowReceiver = true;
    private int renderPriority = 4;

    public boolean isShadowCaster() {
        return shadowCaster;
    }

    public void setShadowCaster(boolean shadowCaster) {
        this.shadowCaster = shadowCaster;
    }

    public boolean isShadowReceiver() {
        return shadowReceiver;
    }

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }

    public int getRenderPriority() {
        return renderPriority;
    }

    /** 0 draws first. */
    public void setRenderPriority(int renderPriority) {
        // Any int is kept as given in this stub, unlike Sceneform, which clamps it to 0..7.
        this.renderPriority = renderPriority;
    }
}
