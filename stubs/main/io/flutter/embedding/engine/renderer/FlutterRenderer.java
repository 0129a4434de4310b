// Stand-in for Flutter's FlutterRenderer: each SurfaceProducer is a real Surface over its own
// SurfaceTexture, numbered from 0 like Flutter's texture ids.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicLong;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        return new Producer(nextId.getAndIncrement());
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(false);
        private final Surface surface = new Surface(texture);

        Producer(long id) {
            this.id = id;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            texture.setDefaultBufferSize(width, height);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        /**
         * Flutter's release also unregisters the texture from the engine; this stub only releases
         * the Surface and the SurfaceTexture.
         */
        @Override
        public void release() {
            surface.release();
            texture.release();
        }
    }
}
