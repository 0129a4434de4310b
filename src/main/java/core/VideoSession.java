package core;

import io.dalvotia.rockd.ScreenHostJni;
import io.flutter.view.TextureRegistry;

/** Shows one decoded-video handle of the media host in a Flutter texture. */
public final class VideoSession {
    private final long handle;
    private final TextureRegistry.SurfaceProducer producer;

    public VideoSession(long handle, TextureRegistry.SurfaceProducer producer) {
        this.handle = handle;
        this.producer = producer;
    }

    /** The texture id that Dart shows. */
    public long getId() {
        return producer.id();
    }

    public void start() {
        ScreenHostJni.attachVideo(handle, producer.getSurface());
    }

    public void stop() {
        ScreenHostJni.detachVideo(handle, producer.getSurface());
        producer.release();
    }
}
