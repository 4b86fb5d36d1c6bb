// Stand-in for the Flutter embedding (not served): textures the engine would draw, each backed by
// a SurfaceTexture with a Surface for the producer side.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceProducer {
        long id();

        Surface getSurface();

        boolean handlesCropAndRotation();

        void release();
    }

    interface SurfaceTextureEntry {
        long id();

        SurfaceTexture surfaceTexture();

        void release();
    }

    /** The engine's texture table: ids count up from 1. */
    final class Textures implements TextureRegistry {
        private long nextId = 1;

        private final class Entry implements SurfaceProducer, SurfaceTextureEntry {
            final long id = nextId++;
            final SurfaceTexture texture = new SurfaceTexture((int) id);
            final Surface surface = new Surface(texture);

            public long id() {
                return id;
            }

            public Surface getSurface() {
                return surface;
            }

            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            public boolean handlesCropAndRotation() {
                return true;
            }

            public void release() {
                surface.release();
                texture.release();
            }
        }

        public SurfaceProducer createSurfaceProducer() {
            return new Entry();
        }

        public SurfaceTextureEntry createSurfaceTexture() {
            return new Entry();
        }
    }
}
