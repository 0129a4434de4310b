// Stand-in for Flutter's TextureRegistry: the members this app calls.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void release();
    }
}
