// Stand-in for Sceneform's ModelRenderable (com.google.ar.sceneform.rendering): a 3D shape.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

/** A shape with its material and its bounding box in the node's space (used for hit tests). */
public class ModelRenderable extends Renderable {
    private final Vector3 center;
    private final Vector3 size;
    private final Material material;

    ModelRenderable(Vector3 center, Vector3 size, Material material) {
        this.center = new Vector3(center);
        this.size = new Vector3(size);
        this.material = material;
    }

    public Vector3 getCenter() {
        return new Vector3(center);
    }

    public Vector3 getSize() {
        return new Vector3(size);
    }

    public Material getMaterial() {
        return material;
    }
}
