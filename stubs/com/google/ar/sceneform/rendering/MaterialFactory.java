// Stand-in for Sceneform's MaterialFactory (com.google.ar.sceneform.rendering).
package com.google.ar.sceneform.rendering;

import android.content.Context;

import java.util.concurrent.CompletableFuture;

/** Makes plain materials; each completes on the main thread. */
public class MaterialFactory {
    public static final String MATERIAL_COLOR = "color";
    public static final String MATERIAL_TEXTURE = "texture";

    /**
     * Each maker here ignores context, while Sceneform uses it to load its built-in material.
     */
    public static CompletableFuture<Material> makeOpaqueWithTexture(Context context, Texture texture) {
        return withTexture(false, texture);
    }

    public static CompletableFuture<Material> makeTransparentWithTexture(Context context, Texture texture) {
        return withTexture(true, texture);
    }

    public static CompletableFuture<Material> makeTransparentWithColor(Context context, Color color) {
        return MainThread.supply(() -> {
            Material material = new Material(true);
            material.setColor(MATERIAL_COLOR, color);
            return material;
        });
    }

    private static CompletableFuture<Material> withTexture(boolean transparent, Texture texture) {
        return MainThread.supply(() -> {
            Material material = new Material(transparent);
            material.setTexture(MATERIAL_TEXTURE, texture);
            return material;
        });
    }
}
