package com.galviria.galviria;

import android.view.Surface;

import io.flutter.view.TextureRegistry;

/**
 * The Flutter texture a player draws into: a SurfaceProducer, or a SurfaceTexture entry for the
 * software decoders that need one.
 */
public final class NativeVideoOutput {
    public final TextureRegistry.SurfaceProducer producer;
    public final TextureRegistry.SurfaceTextureEntry textureEntry;
    public final Surface surface;

    public NativeVideoOutput(TextureRegistry.SurfaceProducer producer) {
        this.producer = producer;
        this.textureEntry = null;
        this.surface = producer.getSurface();
    }

    public NativeVideoOutput(TextureRegistry.SurfaceTextureEntry textureEntry) {
        this.producer = null;
        this.textureEntry = textureEntry;
        this.surface = new Surface(textureEntry.surfaceTexture());
    }

    public long id() {
        return producer != null ? producer.id() : textureEntry.id();
    }

    /** A SurfaceTexture applies the frame's transform itself; a producer says whether it does. */
    public boolean handlesCropAndRotation() {
        return producer == null || producer.handlesCropAndRotation();
    }

    /** The rotation Dart still has to apply: none when the output handles it. */
    public int rotationCorrection(int formatRotation) {
        return handlesCropAndRotation() ? 0 : formatRotation;
    }

    public void release() {
        if (producer != null) {
            producer.release();
        } else {
            surface.release();
            textureEntry.release();
        }
    }
}
