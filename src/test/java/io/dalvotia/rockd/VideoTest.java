/*
 * Tests for the rockd/video and rockd/pad channels. They cover the camera preview in a Flutter
 * SurfaceProducer fed by CameraController's own thread, screen sharing behind the system consent
 * dialog, and audio and video sessions keyed by handle. They also cover microphone mute and call
 * permissions. Results are observed through MainActivity's producer and session fields and through
 * the ScreenHostJni source and video maps: source 0 is the screen and source 1 the camera.
 */
package io.dalvotia.rockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import core.CameraController;
import host.Host;
import io.flutter.view.TextureRegistry;
import kotlin.Unit;

public class VideoTest extends Harness {
    /**
     * The shared controller singleton; tests queue their own tasks on its thread to order checks
     * after work already queued.
     */
    private static final CameraController CAMERA = CameraController.INSTANCE;

    /** Waits until the camera thread has worked through what was queued, and then until serving is as expected. */
    private void cameraSettles(boolean serving) {
        CountDownLatch queued = new CountDownLatch(1);
        // The marker task runs only after the tasks queued before it, so its latch reaching zero
        // means that earlier camera work is done.
        CAMERA.post(null, 0, () -> {
            queued.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(host.waitUntil(() -> queued.getCount() == 0 && CAMERA.serving() == serving, 3000));
    }

    private TextureRegistry.SurfaceProducer preview(String track) {
        ask("rockd/video preview {\"track\":\"" + track + "\"}");
        cameraSettles(true);
        return main().previewProducer;
    }

    @Test
    public void previewStreamsTheCameraIntoANewTexture() {
        String id = ask("rockd/video preview {\"track\":\"camera:front\"}");
        // preview replies with the new producer's texture id as a bare number.
        assertEquals(String.valueOf(main().previewProducer.id()), id);
        cameraSettles(true);
        // Traced: the front camera reports rotation 270, mirrored, with source 1 created for it;
        // after flip, the back camera reports 90 and is not mirrored.
        assertEquals("{\"rotation\":270,\"mirror\":true,\"serving\":true,\"camera\":\"camera:front\",\"sharing\":false}", ask("rockd/video cameraMeta"));
        assertNotNull(ScreenHostJni.sources.get(1));
    }

    @Test
    public void aNewPreviewReleasesTheOldProducerOnlyOnceTheCameraLetsItGo() {
        TextureRegistry.SurfaceProducer first = preview("camera:front");
        CountDownLatch camera = new CountDownLatch(1);
        // This task blocks the camera thread until the latch is released, holding back any camera
        // work queued after it.
        CAMERA.post(null, 0, () -> {
            try {
                camera.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Unit.INSTANCE;
        });
        ask("rockd/video preview {\"track\":\"camera:back\"}");
        host.waitUntil(() -> false, 200);
        // While the camera thread is blocked, the old surface stays valid, because its release
        // waits for the camera to let it go.
        assertTrue(first.getSurface().isValid());
        camera.countDown();
        assertTrue(host.waitUntil(() -> !first.getSurface().isValid(), 3000));
        assertTrue(main().previewProducer.getSurface().isValid());
        assertEquals("camera:back", CAMERA.camera());
    }

    @Test
    public void previewStopReleasesTheProducer() {
        TextureRegistry.SurfaceProducer producer = preview("camera:front");
        // previewStop replies JSON null and clears previewProducer at once; the surface itself is
        // released later.
        assertEquals("null", ask("rockd/video previewStop"));
        assertNull(main().previewProducer);
        assertTrue(host.waitUntil(() -> !producer.getSurface().isValid(), 3000));
    }

    @Test
    public void cameraOnAndFlipShowInCameraMeta() {
        preview("camera:front");
        ask("rockd/video cameraOn {\"on\":false}");
        cameraSettles(false);
        assertEquals("{\"rotation\":270,\"mirror\":true,\"serving\":false,\"camera\":\"camera:front\",\"sharing\":false}", ask("rockd/video cameraMeta"));
        // Anything but an explicit false turns the camera on.
        ask("rockd/video cameraOn {}");
        ask("rockd/video flip");
        cameraSettles(true);
        assertEquals("{\"rotation\":90,\"mirror\":false,\"serving\":true,\"camera\":\"camera:back\",\"sharing\":false}", ask("rockd/video cameraMeta"));
    }

    @Test
    public void cameraCloseClosesTheHostsCameraSource() {
        preview("camera:front");
        Surface source = ScreenHostJni.sources.get(1);
        // cameraClose removes source 1 and invalidates its surface immediately, with no wait
        // needed.
        ask("rockd/video cameraClose");
        assertNull(ScreenHostJni.sources.get(1));
        assertFalse(source.isValid());
    }

    @Test
    public void screenSharingRunsOnceConsentIsGivenAndStops() throws IOException {
        ask("rockd/video share {\"on\":true}");
        // Sharing first shows the system projection consent dialog with request code 10; sharing
        // stays false until it is answered.
        assertTrue(printed("dialog com.android.systemui/.mediaprojection.permission.MediaProjectionPermissionActivity (request 10)"));
        assertEquals("false", ask("rockd/video sharing"));
        // An OK answer reaches ScreenSharing.onConsent, which starts the projection into source 0
        // and reports sharing as true.
        run("answer ok");
        assertTrue(printed("-> rockd/video sharing true"));
        assertEquals("true", ask("rockd/video sharing"));
        assertTrue(ask("rockd/video cameraMeta").contains("\"sharing\":true"));
        assertNotNull(ScreenHostJni.sources.get(0));
        // share without on:true stops sharing, and stopSharing closes source 0.
        ask("rockd/video share {}");
        assertEquals("false", ask("rockd/video sharing"));
        assertNull(ScreenHostJni.sources.get(0));
    }

    @Test
    public void refusedConsentLeavesSharingOff() throws IOException {
        ask("rockd/video share {\"on\":true}");
        // A cancelled consent makes onConsent return before any projection exists, so false is
        // reported.
        run("answer cancel");
        assertTrue(printed("-> rockd/video sharing false"));
        assertEquals("false", ask("rockd/video sharing"));
    }

    @Test
    public void audioPlaysAHandleOnceUntilStopped() {
        AtomicInteger written = new AtomicInteger();
        // The listener sums the PCM bytes written to any AudioTrack, showing whether audio is
        // playing.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> written.addAndGet(pcm.length));
        ask("rockd/video audio {\"handle\":5}");
        ask("rockd/video audio {\"handle\":5}");
        // A repeated audio call for the same handle does not start a second session.
        assertEquals(1, main().audioSessions.size());
        assertTrue(host.waitUntil(() -> written.get() > 0, 3000));
        ask("rockd/video audioStop {\"handle\":5}");
        assertTrue(main().audioSessions.isEmpty());
        int stopped = written.get();
        // After the stop, no bytes are written during a 100 ms pause, so playback really ended.
        host.waitUntil(() -> false, 100);
        assertEquals(stopped, written.get());
    }

    @Test
    public void videoStartAttachesTheHandleToANewTextureUntilStopped() {
        String id = ask("rockd/video start {\"handle\":5}");
        // The handle's target surface is stored under the handle as a long.
        Surface target = ScreenHostJni.videos.get(5L);
        assertTrue(target.isValid());
        assertTrue(main().videoSessions.containsKey(Long.valueOf(id)));
        // A start without a handle replies with a bad_args error instead of creating a session.
        assertEquals("error bad_args: 没给 handle", ask("rockd/video start {}"));
        ask("rockd/video stop {\"id\":" + id + "}");
        assertNull(ScreenHostJni.videos.get(5L));
        assertFalse(target.isValid());
    }

    @Test
    public void muteSwitchesTheMicrophone() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        ask("rockd/pad mute {\"on\":true}");
        assertTrue(audio.isMicrophoneMute());
        ask("rockd/pad mute {\"on\":false}");
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void callPermissionsAskAndNeedBothGrants() throws IOException {
        Host.Reply denied = host.call("rockd/pad callPermissions");
        // One request with code 7 asks for both permissions.
        assertTrue(printed("asks for android.permission.CAMERA, android.permission.RECORD_AUDIO (request 7)"));
        run("deny");
        assertEquals("false", denied.await());
        Host.Reply half = host.call("rockd/pad callPermissions");
        run("allow CAMERA");
        // Allowing CAMERA alone still answers false; both grants are needed.
        assertEquals("false", half.await());
        Host.Reply allowed = host.call("rockd/pad callPermissions");
        run("allow");
        assertEquals("true", allowed.await());
        assertEquals("true", ask("rockd/pad callPermissions"));
    }

    @Test
    public void closingMainActivityStopsEverySessionAndThePreview() throws IOException {
        TextureRegistry.SurfaceProducer producer = preview("camera:front");
        ask("rockd/video audio {\"handle\":6}");
        ask("rockd/video start {\"handle\":7}");
        Surface video = ScreenHostJni.videos.get(7L);
        // Closing MainActivity empties both session maps and invalidates the video surface at
        // once, while the preview producer is released later.
        run("close");
        assertTrue(main().audioSessions.isEmpty());
        assertTrue(main().videoSessions.isEmpty());
        assertFalse(video.isValid());
        assertTrue(host.waitUntil(() -> !producer.getSurface().isValid(), 3000));
    }
}
