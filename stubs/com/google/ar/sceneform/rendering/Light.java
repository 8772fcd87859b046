// Stand-in for Sceneform's Light (com.google.ar.sceneform.rendering): a light a node can carry.
package com.google.ar.sceneform.rendering;

public class Light {
    public enum Type {POINT, DIRECTIONAL}

    private final Type type;
    private final Color color;
    private final boolean shadowCastingEnabled;
    private final float intensity;

    private Light(Builder builder) {
        type = builder.type;
        color = builder.color;
        shadowCastingEnabled = builder.shadowCastingEnabled;
        intensity = builder.intensity;
    }

    public static Builder builder(Type type) {
        return new Builder(type);
    }

    public Type getType() {
        return type;
    }

    public Color getColor() {
        return color;
    }

    public boolean isShadowCastingEnabled() {
        return shadowCastingEnabled;
    }

    /** In lumens. */
    public float getIntensity() {
        return intensity;
    }

    public static class Builder {
        private final Type type;
        private Color color = new Color(android.graphics.Color.WHITE);
        private boolean shadowCastingEnabled;
        private float intensity = 2500f;

        private Builder(Type type) {
            this.type = type;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setShadowCastingEnabled(boolean enabled) {
            shadowCastingEnabled = enabled;
            return this;
        }

        public Builder setIntensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Light build() {
            return new Light(this);
        }
    }
}
