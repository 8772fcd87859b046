// Stand-in for Sceneform's Texture (com.google.ar.sceneform.rendering): an image for materials.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

/** A decoded bitmap with how it is sampled. */
public class Texture {
    private final Bitmap bitmap;
    private final Sampler sampler;

    private Texture(Bitmap bitmap, Sampler sampler) {
        this.bitmap = bitmap;
        this.sampler = sampler;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Sampler getSampler() {
        return sampler;
    }

    public static class Builder {
        private Callable<Bitmap> source;
        private Sampler sampler = Sampler.builder().build();

        /** An image stream, such as an asset. */
        public Builder setSource(Callable<InputStream> streamSource) {
            source = () -> {
                try (InputStream stream = streamSource.call()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    if (bitmap == null) throw new IllegalArgumentException("not an image");
                    return bitmap;
                }
            };
            return this;
        }

        /** A drawable resource, drawn into a bitmap. */
        public Builder setSource(Context context, int drawableId) {
            source = () -> {
                Drawable drawable = ContextCompat.getDrawable(context, drawableId);
                int width = Math.max(drawable.getIntrinsicWidth(), 1);
                int height = Math.max(drawable.getIntrinsicHeight(), 1);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(new Canvas(bitmap));
                return bitmap;
            };
            return this;
        }

        public Builder setSampler(Sampler sampler) {
            this.sampler = sampler;
            return this;
        }

        /** Loads the image on the main thread; fails when the source cannot be read. */
        public CompletableFuture<Texture> build() {
            Callable<Bitmap> bitmapSource = source;
            Sampler textureSampler = sampler;
            return MainThread.supply(() -> new Texture(bitmapSource.call(), textureSampler));
        }
    }

    /** How a texture is filtered and repeated. */
    public static class Sampler {
        public enum MinFilter {NEAREST, LINEAR, LINEAR_MIPMAP_LINEAR}

        public enum MagFilter {NEAREST, LINEAR}

        public enum WrapMode {CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT}

        private final MinFilter minFilter;
        private final MagFilter magFilter;
        private final WrapMode wrapModeR;
        private final WrapMode wrapModeS;
        private final WrapMode wrapModeT;

        private Sampler(Builder builder) {
            minFilter = builder.minFilter;
            magFilter = builder.magFilter;
            wrapModeR = builder.wrapModeR;
            wrapModeS = builder.wrapModeS;
            wrapModeT = builder.wrapModeT;
        }

        public static Builder builder() {
            return new Builder();
        }

        public MinFilter getMinFilter() {
            return minFilter;
        }

        public MagFilter getMagFilter() {
            return magFilter;
        }

        public WrapMode getWrapModeR() {
            return wrapModeR;
        }

        public WrapMode getWrapModeS() {
            return wrapModeS;
        }

        public WrapMode getWrapModeT() {
            return wrapModeT;
        }

        public static class Builder {
            private MinFilter minFilter = MinFilter.LINEAR;
            private MagFilter magFilter = MagFilter.LINEAR;
            private WrapMode wrapModeR = WrapMode.CLAMP_TO_EDGE;
            private WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
            private WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;

            public Builder setMinFilter(MinFilter minFilter) {
                this.minFilter = minFilter;
                return this;
            }

            public Builder setMagFilter(MagFilter magFilter) {
                this.magFilter = magFilter;
                return this;
            }

            public Builder setWrapModeR(WrapMode wrapMode) {
                wrapModeR = wrapMode;
                return this;
            }

            public Builder setWrapModeS(WrapMode wrapMode) {
                wrapModeS = wrapMode;
                return this;
            }

            public Builder setWrapModeT(WrapMode wrapMode) {
                wrapModeT = wrapMode;
                return this;
            }

            public Sampler build() {
                return new Sampler(this);
            }
        }
    }
}
