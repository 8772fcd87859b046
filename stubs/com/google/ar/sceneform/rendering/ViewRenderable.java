// Stand-in for Sceneform's ViewRenderable (com.google.ar.sceneform.rendering): a view in the scene.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

/** An inflated layout shown on a node, sized and aligned around the node's origin. */
public class ViewRenderable extends Renderable {
    public enum HorizontalAlignment {LEFT, CENTER, RIGHT}

    public enum VerticalAlignment {BOTTOM, CENTER, TOP}

    private final Context context;
    private final int layoutId;
    private final View view;
    private DpToMetersViewSizer sizer = new DpToMetersViewSizer(250);
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.CENTER;
    private VerticalAlignment verticalAlignment = VerticalAlignment.BOTTOM;

    private ViewRenderable(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
        view = LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    /** A new renderable of the same layout (its own view) with the same settings. */
    public ViewRenderable makeCopy() {
        ViewRenderable copy = new ViewRenderable(context, layoutId);
        copy.sizer = sizer;
        copy.horizontalAlignment = horizontalAlignment;
        copy.verticalAlignment = verticalAlignment;
        copy.setShadowCaster(isShadowCaster());
        copy.setShadowReceiver(isShadowReceiver());
        copy.setRenderPriority(getRenderPriority());
        return copy;
    }

    public DpToMetersViewSizer getSizer() {
        return sizer;
    }

    public void setSizer(DpToMetersViewSizer sizer) {
        this.sizer = sizer;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public static class Builder {
        private Context context;
        private int layoutId;

        public Builder setView(Context context, int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
            return this;
        }

        /** Inflates the layout on the main thread. */
        public CompletableFuture<ViewRenderable> build() {
            Context viewContext = context;
            int viewLayoutId = layoutId;
            return MainThread.supply(() -> new ViewRenderable(viewContext, viewLayoutId));
        }
    }
}
