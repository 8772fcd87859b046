// Stand-in for Sceneform's Scene (com.google.ar.sceneform): the node tree of an ArSceneView.
package com.google.ar.sceneform;

import com.google.ar.sceneform.collision.Ray;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.Renderable;

import java.util.ArrayList;
import java.util.List;

/** The root of the nodes shown in a view, with its camera; tells listeners of each frame. */
public class Scene extends NodeParent {

    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final ArSceneView view;
    private final Camera camera;
    private final ArrayList<OnUpdateListener> updateListeners = new ArrayList<>();

    public Scene(ArSceneView view) {
        this.view = view;
        camera = new Camera();
        camera.setParent(this);
    }

    public ArSceneView getView() {
        return view;
    }

    public Camera getCamera() {
        return camera;
    }

    public void addOnUpdateListener(OnUpdateListener listener) {
        if (!updateListeners.contains(listener)) {
            updateListeners.add(listener);
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        updateListeners.remove(listener);
    }

    void dispatchUpdate(FrameTime frameTime) {
        for (OnUpdateListener listener : new ArrayList<>(updateListeners)) {
            listener.onUpdate(frameTime);
        }
    }

    /**
     * The nearest node whose model's box the ray meets in front of its origin. Only shape models
     * (ShapeFactory) can be hit.
     */
    public HitTestResult hitTest(Ray ray) {
        List<Node> nodes = new ArrayList<>();
        collectDescendants(nodes);
        Node nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (Node node : nodes) {
            Renderable renderable = node.getRenderable();
            // Only ModelRenderable boxes can be hit in this stub, unlike Sceneform, which tests
            // every node's collision shape, including nodes that show a ViewRenderable.
            if (!(renderable instanceof ModelRenderable)) {
                continue;
            }
            ModelRenderable model = (ModelRenderable) renderable;
            float distance = intersectBox(node.worldToLocalPoint(ray.getOrigin()),
                    node.worldToLocalDirection(ray.getDirection()), model.getCenter(), model.getSize());
            if (distance >= 0f && distance < nearestDistance) {
                nearest = node;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            return new HitTestResult(null, Float.MAX_VALUE, Vector3.zero());
        }
        return new HitTestResult(nearest, nearestDistance, ray.getPoint(nearestDistance));
    }

    /**
     * Slab test of the ray origin + t * direction against the box; returns the first t >= 0
     * inside it, or -1 for a miss. The direction's length keeps t in world units.
     */
    private static float intersectBox(Vector3 origin, Vector3 direction, Vector3 center, Vector3 size) {
        float[] o = {origin.x, origin.y, origin.z};
        float[] d = {direction.x, direction.y, direction.z};
        float[] min = {center.x - size.x / 2, center.y - size.y / 2, center.z - size.z / 2};
        float[] max = {center.x + size.x / 2, center.y + size.y / 2, center.z + size.z / 2};
        float tNear = -Float.MAX_VALUE;
        float tFar = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0f) {
                if (o[i] < min[i] || o[i] > max[i]) return -1f;
                continue;
            }
            float t1 = (min[i] - o[i]) / d[i];
            float t2 = (max[i] - o[i]) / d[i];
            tNear = Math.max(tNear, Math.min(t1, t2));
            tFar = Math.min(tFar, Math.max(t1, t2));
        }
        if (tNear > tFar || tFar < 0f) return -1f;
        return Math.max(tNear, 0f);
    }
}
