// Stand-in for the app's native media host (JNI), which is not part of this build. It keeps its
// sources and attachments in maps and serves silence: no video is encoded, decoded or sent.
// Source 0 is the screen, source 1 the camera; each has a Surface the Java side renders into.
package io.dalvotia.rockd;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScreenHostJni {
    /** PCM the host serves: 48 kHz, mono, 16 bit. */
    public static final int SAMPLE_RATE = 48000;

    /** The Surface of each open source. */
    public static final Map<Integer, Surface> sources = new ConcurrentHashMap<>();
    /** The Surface that each decoded-video handle draws into. */
    public static final Map<Long, Surface> videos = new ConcurrentHashMap<>();

    private ScreenHostJni() {
    }

    /** The Surface that feeds a source, opened on first use. */
    public static Surface sourceSurface(int source) {
        return sources.computeIfAbsent(source, s -> new Surface(new SurfaceTexture(false)));
    }

    public static void closeSource(int source) {
        Surface surface = sources.remove(source);
        if (surface != null) {
            surface.release();
        }
    }

    public static void attachVideo(long handle, Surface surface) {
        videos.put(handle, surface);
    }

    public static void detachVideo(long handle, Surface surface) {
        videos.remove(handle, surface);
    }

    /**
     * Fills pcm with the handle's next samples, blocking for as long as they take to play;
     * returns the byte count, or -1 once the reading thread is interrupted.
     */
    public static int readAudio(long handle, byte[] pcm) {
        try {
            Thread.sleep(pcm.length * 1000L / (SAMPLE_RATE * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        Arrays.fill(pcm, (byte) 0);
        return pcm.length;
    }
}
