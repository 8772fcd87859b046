// Not an ARCore class: the world that the ARCore stand-in's device side sees (its sensors and camera).
package com.google.ar.core;

/**
 * The phone, held with its camera looking straight down at a level floor HEIGHT meters below it.
 * It stays still unless moved (the runner's `move` step: a hand carrying it level over the floor).
 */
public final class Device {
    static final float HEIGHT = 1.2f;
    private static float x;
    private static float z;

    private Device() {
    }

    /** The phone carried level by dx meters to the screen's right and dz meters towards its bottom edge. */
    public static synchronized void move(float dx, float dz) {
        x += dx;
        z += dz;
    }

    /** Where the phone is over the floor: x, z. */
    static synchronized float[] position() {
        return new float[]{x, z};
    }
}
