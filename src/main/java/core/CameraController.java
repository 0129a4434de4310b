package core;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;
import java.util.List;

import io.dalvotia.rockd.ScreenHostJni;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The call camera, on Camera2 and its own thread. The camera of the current track
 * ("camera:front" or "camera:back") streams into the preview surface and into the media host's
 * camera source (source 1).
 */
public final class CameraController {
    public static final CameraController INSTANCE = new CameraController();

    private static final String TAG = "rockd-camera";
    private static final String FRONT = "camera:front";
    private static final String BACK = "camera:back";

    private HandlerThread thread;
    private Handler handler;

    private volatile String track = FRONT;
    private volatile boolean enabled = true;
    private volatile boolean serving;
    private volatile int rotation;

    // Touched on the camera thread only.
    private Surface preview;
    private CameraDevice device;
    private CameraCaptureSession session;
    /** Bumped whenever the camera is closed, so late callbacks of an older open are dropped. */
    private int generation;
    /** Told once the camera has let go of the previous preview surface. */
    private Function0<Unit> pendingReady;

    private CameraController() {
    }

    /** Queues block on the camera thread, after the camera work queued before it. */
    public void post(Object token, long delayMs, Function0<Unit> block) {
        handler().postAtTime(block::invoke, token, SystemClock.uptimeMillis() + delayMs);
    }

    /** Streams the camera of track into surface; ready runs once the old preview is let go. */
    public void startPreview(Surface surface, String track, Function0<Unit> ready) {
        handler().post(() -> {
            preview = surface;
            this.track = track;
            reopen(ready);
        });
    }

    public void setEnabled(boolean on) {
        handler().post(() -> {
            enabled = on;
            reopen(null);
        });
    }

    public void flip() {
        handler().post(() -> {
            track = FRONT.equals(track) ? BACK : FRONT;
            reopen(null);
        });
    }

    /** The sensor orientation of the camera last opened, in degrees. */
    public int rotation() {
        return rotation;
    }

    /** The front camera's picture is mirrored. */
    public boolean mirror() {
        return FRONT.equals(track);
    }

    /** A capture session runs. */
    public boolean serving() {
        return serving;
    }

    public String camera() {
        return track;
    }

    private synchronized Handler handler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private void reopen(Function0<Unit> ready) {
        close();
        pendingReady = ready;
        if (!enabled || preview == null) {
            ready();
            return;
        }
        Context ctx = AppStorage.INSTANCE.getContext();
        CameraManager cm = ctx.getSystemService(CameraManager.class);
        final int gen = generation;
        final Surface target = preview;
        try {
            String id = cameraOf(cm, track);
            if (id == null) {
                Log.w(TAG, "no camera for " + track);
                ready();
                return;
            }
            Integer orientation = cm.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION);
            rotation = orientation == null ? 0 : orientation;
            cm.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice d) {
                    if (gen != generation) {
                        d.close();
                        return;
                    }
                    device = d;
                    configure(d, target, gen);
                }

                @Override
                public void onDisconnected(CameraDevice d) {
                    d.close();
                    if (gen == generation) {
                        device = null;
                        close();
                    }
                }

                @Override
                public void onError(CameraDevice d, int error) {
                    Log.w(TAG, "camera error " + error);
                    onDisconnected(d);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.w(TAG, "opening " + track + ": " + e);
            ready();
        }
    }

    private void configure(CameraDevice d, Surface target, int gen) {
        List<Surface> outputs = Arrays.asList(target, ScreenHostJni.sourceSurface(1));
        try {
            d.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    if (gen != generation) {
                        s.close();
                        return;
                    }
                    try {
                        CaptureRequest.Builder request = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        for (Surface out : outputs) {
                            request.addTarget(out);
                        }
                        s.setRepeatingRequest(request.build(), null, handler);
                        session = s;
                        serving = true;
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.w(TAG, "starting the preview: " + e);
                        s.close();
                    }
                    ready();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    Log.w(TAG, "capture session failed");
                    if (gen == generation) {
                        ready();
                    }
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.w(TAG, "capture session: " + e);
            ready();
        }
    }

    private static String cameraOf(CameraManager cm, String track) throws CameraAccessException {
        int facing = FRONT.equals(track) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String id : cm.getCameraIdList()) {
            Integer f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (f != null && f == facing) {
                return id;
            }
        }
        return null;
    }

    private void ready() {
        Function0<Unit> r = pendingReady;
        pendingReady = null;
        if (r != null) {
            r.invoke();
        }
    }

    private void close() {
        generation++;
        serving = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        // The old preview surface is free now; whoever waited for that is told.
        ready();
    }
}
