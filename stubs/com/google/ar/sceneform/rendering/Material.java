// Stand-in for Sceneform's Material (com.google.ar.sceneform.rendering): named shader values.
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

/** Keeps the parameters set on it (textures, floats, colours) by name. */
public class Material {
    private final boolean transparent;
    private final Map<String, Object> parameters = new HashMap<>();

    Material(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTexture(String name, Texture texture) {
        parameters.put(name, texture);
    }

    public void setFloat(String name, float value) {
        parameters.put(name, value);
    }

    public void setFloat2(String name, float x, float y) {
        parameters.put(name, new float[]{x, y});
    }

    void setColor(String name, Color color) {
        parameters.put(name, color);
    }

    /** The value set under name, or null. */
    public Object getParameter(String name) {
        // Sceneform's Material has no such getter; only this stub keeps the values so they can be
        // read back.
        return parameters.get(name);
    }
}
