// Stand-in for Sceneform's ShapeFactory (com.google.ar.sceneform.rendering): makes shape models.
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class ShapeFactory {

    /**
     * This stub keeps only the box and the material, while Sceneform builds the shape's mesh
     * vertices.
     */
    public static ModelRenderable makeCube(Vector3 size, Vector3 center, Material material) {
        return new ModelRenderable(center, size, material);
    }

    public static ModelRenderable makeSphere(float radius, Vector3 center, Material material) {
        return new ModelRenderable(center, new Vector3(2 * radius, 2 * radius, 2 * radius), material);
    }

    /** A cylinder along the Y axis. */
    public static ModelRenderable makeCylinder(float radius, float height, Vector3 center, Material material) {
        return new ModelRenderable(center, new Vector3(2 * radius, height, 2 * radius), material);
    }
}
