/*
 * Hosts the Flutter UI and connects four method channels ("rockd/vpn", "rockd/host",
 * "rockd/video", "rockd/pad") to native helpers for camera preview, video and audio sessions,
 * screen sharing, VPN control, documents, notifications and settings screens.
 * configureFlutterEngine registers one handler per channel, and each handler dispatches on
 * call.method and answers the channel Result. Requests that need a system dialog store their
 * Result in a field and answer it later from onRequestPermissionsResult or onActivityResult; a new
 * request first answers any earlier stored Result with false. Video and audio sessions live in two
 * maps until a stop call or onDestroy stops them, and the static resumed flag follows onResume and
 * onPause.
 */
package io.dalvotia.rockd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import core.ActivityResultHelper;
import core.AppStorage;
import core.AudioSession;
import core.CameraController;
import core.ChannelSetup;
import core.Icons;
import core.MuteController;
import core.NotificationChannels;
import core.OverlayPermissionHelper;
import core.VideoSession;

public final class MainActivity extends FlutterActivity {
    /**
     * Gives static access to isResumed, which reads the resumed flag below.
     */
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Written by onResume and onPause; volatile so a read from any thread sees the latest write.
     */
    public static volatile boolean resumed;
    /**
     * Pending answer for the camera and microphone request (request code 7); at most one is kept,
     * and it is cleared once answered.
     */
    public MethodChannel.Result callPermissionResult;
    /**
     * Pending answer for the screenshot permission request (request code 9), handled the same way
     * as callPermissionResult.
     */
    public MethodChannel.Result shotPermissionResult;
    /**
     * Created in configureFlutterEngine and given the first chance at every activity and
     * permission result; it stays null until the engine is configured.
     */
    public ActivityResultHelper activityResultHelper;
    /**
     * Surface behind the current camera preview texture; "preview" replaces it, while
     * "previewStop" and onDestroy clear it and release it later.
     */
    public TextureRegistry.SurfaceProducer previewProducer;
    /**
     * Pending answer for the VPN consent dialog (request code 8); onActivityResult answers it, or
     * onDestroy answers it with false.
     */
    public MethodChannel.Result vpnPermissionResult;
    /**
     * Keyed by the id that VideoSession.getId() returns, not by the handle passed to "start", so
     * "stop" must send that id.
     */
    public final HashMap videoSessions = new HashMap();
    /**
     * Keyed by the Long handle from the "audio" call, so each handle has at most one running
     * AudioSession.
     */
    public final HashMap audioSessions = new HashMap();
    /**
     * Kept so onDestroy can check whether RockdVpnService still holds this listener before
     * clearing it.
     */
    public Function2 vpnStateListener;

    /**
     * Handles the "rockd/video" channel. Every branch answers the Result exactly once; a null or
     * unknown method answers notImplemented.
     */
    public static final void handleVideoCall(FlutterEngine flutterEngine, final MainActivity this$0, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(flutterEngine, "$flutterEngine");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String c = call.method;
        if (c != null) {
            switch (c) {
                case "previewStop":
                    // The field is cleared before the release is scheduled, so a later "preview"
                    // never sees a surface that is about to be released.
                    TextureRegistry.SurfaceProducer producer = this$0.previewProducer;
                    this$0.previewProducer = null;
                    // The release goes through CameraController.post, and the posted callback then
                    // moves to the UI thread to call release.
                    CameraController.INSTANCE.post(null, 0, new Function0<Unit>() {
                        public final void releaseOnUiThread() {
                            this$0.runOnUiThread(new Runnable() {
                                public final void run() {
                                    // producer is null when no preview was running, so the
                                    // callback then does nothing.
                                    if (producer != null) {
                                        producer.release();
                                    }
                                }
                            });
                        }

                        @Override
                        public Unit invoke() {
                            this.releaseOnUiThread();
                            return Unit.INSTANCE;
                        }
                    });
                    // Answers at once; the Dart side does not wait for the surface to be released.
                    result.success(null);
                    return;
                case "cameraOn":
                    // Only an explicit false turns the camera off. A call without "on" gives null,
                    // which is not equal to false, so setEnabled(true) runs.
                    CameraController.INSTANCE.setEnabled(!Intrinsics.areEqual(call.argument("on"), false));
                    result.success(null);
                    return;
                case "flip":
                    CameraController.INSTANCE.flip();
                    result.success(null);
                    return;
                case "preview":
                    // The previous surface is kept here and released only from the callback given
                    // to startPreview, after the new surface is installed.
                    TextureRegistry.SurfaceProducer oldProducer = this$0.previewProducer;
                    TextureRegistry.SurfaceProducer sp = flutterEngine.getRenderer().createSurfaceProducer();
                    Intrinsics.checkNotNullExpressionValue(sp, "flutterEngine.renderer.createSurfaceProducer()");
                    // The preview buffer is always set to 1280x720, whatever the chosen camera.
                    sp.setSize(1280, 720);
                    this$0.previewProducer = sp;
                    String track = (String) call.argument("track");
                    // A missing "track" argument falls back to "camera:front".
                    CameraController.INSTANCE.startPreview(sp.getSurface(), track == null ? "camera:front" : track, new Function0<Unit>() {
                        public final void releaseOldProducerOnUiThread() {
                            this$0.runOnUiThread(new Runnable() {
                                public final void run() {
                                    if (oldProducer != null) {
                                        oldProducer.release();
                                    }
                                }
                            });
                        }

                        @Override
                        public Unit invoke() {
                            this.releaseOldProducerOnUiThread();
                            return Unit.INSTANCE;
                        }
                    });
                    // Returns the texture id of the new surface, which the Dart side uses to show
                    // the preview.
                    result.success(Long.valueOf(sp.id()));
                    return;
                case "cameraMeta":
                    // Gathers the camera's rotation, mirror, serving and camera values with the
                    // screen sharing flag into one map for the Dart side.
                    result.success(MapsKt.mapOf(TuplesKt.to("rotation", CameraController.INSTANCE.rotation()), TuplesKt.to("mirror", CameraController.INSTANCE.mirror()), TuplesKt.to("serving", CameraController.INSTANCE.serving()), TuplesKt.to("camera", CameraController.INSTANCE.camera()), TuplesKt.to("sharing", ScreenSharing.INSTANCE.isSharing())));
                    return;
                case "cameraClose":
                    ScreenHostJni.closeSource(1);
                    result.success(null);
                    return;
                case "share":
                    // Unlike "cameraOn", only an explicit true turns this on; false or a missing
                    // argument stops sharing.
                    if (Intrinsics.areEqual(call.argument("on"), true)) {
                        ScreenSharing.INSTANCE.startSharing();
                        result.success(null);
                        return;
                    } else {
                        ScreenSharing.INSTANCE.stopSharing();
                        result.success(null);
                        return;
                    }
                case "sharing":
                    result.success(Boolean.valueOf(ScreenSharing.INSTANCE.isSharing()));
                    return;
                case "audio":
                    // Dart integers may arrive as Integer or Long. Converting to Long keeps map
                    // keys consistent, because Integer 5 and Long 5 are not equal keys in a
                    // HashMap.
                    Number num = (Number) call.argument("handle");
                    Long handle = num != null ? Long.valueOf(num.longValue()) : null;
                    // A missing handle is ignored and still answered with success.
                    if (handle != null) {
                        Map map = this$0.audioSessions;
                        // A repeated "audio" call for a handle that is already playing is ignored,
                        // so no second session is started.
                        if (!map.containsKey(handle)) {
                            AudioSession audioSession = new AudioSession(handle.longValue());
                            audioSession.start();
                            map.put(handle, audioSession);
                        }
                    }
                    result.success(null);
                    return;
                case "audioStop":
                    Number num2 = (Number) call.argument("handle");
                    if (num2 != null) {
                        long handle2 = num2.longValue();
                        // Removes before stopping, so an unknown or already stopped handle is a
                        // no-op.
                        AudioSession audioPlayer = (AudioSession) this$0.audioSessions.remove(Long.valueOf(handle2));
                        if (audioPlayer != null) {
                            audioPlayer.stop();
                        }
                    }
                    result.success(null);
                    return;
                case "stop":
                    // Looks up by "id", the value "start" returned, not by the original handle.
                    Number num3 = (Number) call.argument("id");
                    if (num3 != null) {
                        long id = num3.longValue();
                        VideoSession videoSession = (VideoSession) this$0.videoSessions.remove(Long.valueOf(id));
                        if (videoSession != null) {
                            videoSession.stop();
                        }
                    }
                    result.success(null);
                    return;
                case "start":
                    Number num4 = (Number) call.argument("handle");
                    Long handle3 = num4 != null ? Long.valueOf(num4.longValue()) : null;
                    // "start" is the only call here that answers with an error when an argument is
                    // missing.
                    if (handle3 == null) {
                        result.error("bad_args", "没给 handle", null);
                        return;
                    }
                    long handle4 = handle3.longValue();
                    // Each video session gets its own new surface, which is separate from the
                    // preview surface.
                    TextureRegistry.SurfaceProducer sp2 = flutterEngine.getRenderer().createSurfaceProducer();
                    Intrinsics.checkNotNullExpressionValue(sp2, "flutterEngine.renderer.createSurfaceProducer()");
                    VideoSession videoSession2 = new VideoSession(handle4, sp2);
                    // Stored before start() so that "stop" and onDestroy can find the session even
                    // if it is still starting.
                    this$0.videoSessions.put(Long.valueOf(videoSession2.getId()), videoSession2);
                    videoSession2.start();
                    // The session id answered here is the key "stop" must send back.
                    result.success(Long.valueOf(videoSession2.getId()));
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Handles the "rockd/pad" channel: "mute" sets the mute state, and "callPermissions" makes
     * sure camera and microphone access is granted.
     */
    public static final void handlePadCall(MainActivity this$0, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String str = call.method;
        if (Intrinsics.areEqual(str, "mute")) {
            // Only an explicit true mutes; false or a missing "on" argument unmutes.
            MuteController.INSTANCE.setMuted(Intrinsics.areEqual(call.argument("on"), true));
            result.success(null);
            return;
        }
        if (!Intrinsics.areEqual(str, "callPermissions")) {
            result.notImplemented();
            return;
        }

        // Both permissions are needed for a call; the loop below keeps only those not yet granted.
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

        String[] strArr = permissions;
        ArrayList arrayList = new ArrayList();
        for (String p : strArr) {
            // Only the permissions still missing are requested.
            if (this$0.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                arrayList.add(p);
            }
        }
        // If anything is missing, the older pending request is answered false, the new Result is
        // stored, and the system dialog is shown with request code 7. onRequestPermissionsResult
        // then answers the stored Result.
        if (!arrayList.isEmpty()) {
            MethodChannel.Result result2 = this$0.callPermissionResult;
            if (result2 != null) {
                result2.success(false);
            }
            this$0.callPermissionResult = result;
            this$0.requestPermissions((String[]) arrayList.toArray(new String[0]), 7);
            return;
        }
        // Everything is already granted, so the answer is true with no dialog.
        result.success(true);
    }

    /**
     * Handles the "rockd/vpn" channel. "start" answers later from a callback, "prepare" may answer
     * later from onActivityResult, and the other methods answer at once.
     */
    public static final void handleVpnCall(MainActivity this$0, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "stop":
                    RockdVpnService.companion.stopVpn(this$0);
                    result.success(null);
                    return;
                case "start":
                    // peer defaults to "", exit to false unless it is explicitly true, and routes
                    // to an empty list.
                    String peer = call.argument("peer");
                    boolean exit = Intrinsics.areEqual(call.argument("exit"), true);
                    List routes = call.argument("routes");
                    // The callback gets a file descriptor number on success or null with a reason.
                    // A non-null fd answers success(fd); null answers an "establish" error
                    // carrying the reason.
                    RockdVpnService.companion.startVpn(this$0, peer == null ? "" : peer, exit, routes == null ? CollectionsKt.emptyList() : routes, new Function2<Integer, String, Unit>() {
                        @Override
                        public Unit invoke(Integer fd, String why) {
                            if (fd != null) {
                                result.success(fd);
                            } else {
                                result.error("establish", why, null);
                            }
                            return Unit.INSTANCE;
                        }
                    });
                    return;
                case "state":
                    RockdVpnService.Companion companion3 = RockdVpnService.companion;
                    RockdVpnService.VpnState state = companion3.getState();
                    // Answers null while no VPN state exists; otherwise it answers a map with
                    // peer, exit and routes.
                    result.success(state != null ? MapsKt.mapOf(TuplesKt.to("peer", state.getPeer()), TuplesKt.to("exit", state.isExit()), TuplesKt.to("routes", state.getRoutes())) : null);
                    return;
                case "prepare":
                    Intent it;
                    try {
                        // VpnService.prepare returns null when the user has already consented, and
                        // otherwise returns the Intent for the system consent dialog.
                        it = VpnService.prepare(this$0);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        // Uses the exception's message, or its toString when the message is null,
                        // so the error text is never null.
                        result.error("prepare", message != null ? message : e.toString(), null);
                        return;
                    }
                    if (it == null) {
                        result.success(true);
                        return;
                    }
                    MethodChannel.Result result3 = this$0.vpnPermissionResult;
                    if (result3 != null) {
                        result3.success(false);
                    }
                    // Same handover as the permission calls: the older pending Result gets false,
                    // and the new one waits for request code 8.
                    this$0.vpnPermissionResult = result;
                    this$0.startActivityForResult(it, 8);
                    return;
                case "closeFd":
                    Number fdNumber = (Number) call.argument("fd");
                    if (fdNumber != null) {
                        // A missing "fd" is skipped and still answered with success.
                        RockdVpnService.companion.closeFd(fdNumber.intValue());
                    }
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Reports four booleans: whether the screenshot and overlay features are active and whether
     * their permissions are granted, under the keys "shot", "shot_perm", "float" and
     * "overlay_perm".
     */
    public final Map buildExtrasStatus() {
        ShotPermissionHelper shotHelper = ShotPermissionHelper.INSTANCE;
        OverlayPermissionHelper overlayHelper = OverlayPermissionHelper.INSTANCE;
        return MapsKt.mapOf(TuplesKt.to("shot", shotHelper.isActive(this)), TuplesKt.to("shot_perm", shotHelper.isGranted(this)), TuplesKt.to("float", overlayHelper.isActive(this)), TuplesKt.to("overlay_perm", overlayHelper.isGranted(this)));
    }

    /**
     * Handles the "rockd/host" channel, which covers documents, notifications, settings screens,
     * storage, the background service and opening links.
     */
    public static final void handleHostCall(final MainActivity this$0, MethodCall call, final MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "extrasApply":
                    result.success(this$0.buildExtrasStatus());
                    return;
                case "docsOpen":
                    RemoteDocs.DocsHelper docsHelper = RemoteDocs.companion;
                    String str2 = (String) call.argument("id");
                    // A missing "id" is passed as "", and the value returned by openInFilesApp is
                    // the answer.
                    result.success(docsHelper.openInFilesApp(this$0, str2 == null ? "" : str2));
                    return;
                case "docsProbe":
                    String peerArgument = call.argument("peer");
                    // Missing "peer" or "path" arguments become "". They are copied into final
                    // locals so the worker thread can capture them.
                    final String peer = peerArgument == null ? "" : peerArgument;
                    String pathArgument = call.argument("path");
                    final String path = pathArgument == null ? "" : pathArgument;
                    // The probe talks to the peer, so it runs off the UI thread and reports back on it.
                    new Thread(new Runnable() {
                        public final void run() {
                            String json;
                            try {
                                json = RemoteDocs.companion.probe(this$0, peer, path);
                            } catch (Throwable th) {
                                try {
                                    json = new JSONObject().put("ok", false).put("why", String.valueOf(th)).toString();
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                Intrinsics.checkNotNullExpressionValue(json, "{\n                      …                        }");
                            }
                            final String r = json;
                            // The channel Result must be answered on the platform main thread, so
                            // the worker hands the answer back through runOnUiThread.
                            this$0.runOnUiThread(new Runnable() {
                                public final void run() {
                                    result.success(r);
                                }
                            });
                        }
                    }).start();
                    return;
                case "docsChanged":
                    RemoteDocs.companion.notifyRootsChanged(this$0);
                    result.success(null);
                    return;
                case "notifyAsk":
                    String title = call.argument("title");
                    String text = call.argument("text");
                    // Missing title or text become empty strings, so the notification always has
                    // both fields set.
                    this$0.showAskNotification(title == null ? "" : title, text == null ? "" : text);
                    result.success(null);
                    return;
                case "cancelAsk":
                    // Notification id 2 is the same id showAskNotification posts under, so this
                    // removes that notification.
                    this$0.getSystemService(NotificationManager.class).cancel(2);
                    result.success(null);
                    return;
                case "a11y":
                    result.success(Boolean.valueOf(TouchService.companion.isServiceEnabled(this$0)));
                    return;
                case "openA11y":
                    // FLAG_ACTIVITY_NEW_TASK is added to the settings Intent; the same flag is
                    // used for every settings screen and link opened here.
                    this$0.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(null);
                    return;
                case "shotPermission":
                    ShotPermissionHelper helper = ShotPermissionHelper.INSTANCE;
                    // If the permission is already granted, the answer is true with no dialog;
                    // otherwise the request uses code 9 and is answered in
                    // onRequestPermissionsResult.
                    if (helper.isGranted(this$0)) {
                        result.success(true);
                        return;
                    }
                    MethodChannel.Result old = this$0.shotPermissionResult;
                    if (old != null) {
                        old.success(false);
                    }
                    this$0.shotPermissionResult = result;
                    this$0.requestPermissions(new String[]{helper.permission()}, 9);
                    return;
                case "openOverlaySettings":
                    // The package: URI opens the overlay permission page for this app directly
                    // instead of the list of all apps.
                    this$0.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this$0.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    result.success(null);
                    return;
                case "dir":
                    result.success(AppStorage.INSTANCE.storageDir(this$0).getAbsolutePath());
                    return;
                case "startService":
                    RockdService.companion.start(this$0);
                    result.success(null);
                    return;
                case "deviceName":
                    // Prefers the name the user gave the device and falls back to the hardware
                    // model when the setting is unset.
                    String deviceName = Settings.Global.getString(this$0.getContentResolver(), "device_name");
                    result.success(deviceName == null ? Build.MODEL : deviceName);
                    return;
                case "openUrl":
                    try {
                        String url = (String) call.argument("url");
                        // A missing "url" becomes an empty URI. If no app can handle the Intent,
                        // startActivity throws, and the catch answers an "open" error.
                        Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url == null ? "" : url));
                        this$0.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        result.success(null);
                        return;
                    } catch (Exception e) {
                        result.error("open", String.valueOf(e), null);
                        return;
                    }
                default:
                    result.notImplemented();
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * Static reader for the resumed flag, used by Companion.isResumed.
     */
    public static final boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Builds the "rockd/vpn" channel and registers a listener with RockdVpnService, so VPN stops
     * are pushed to Dart as a "stopped" call carrying "peer" and "revoked".
     */
    public final void setupVpnChannel(FlutterEngine flutterEngine) {
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rockd/vpn");
        vpnStateListener = new Function2<String, Boolean, Unit>() {
            public final void notifyStopped(final String peer, final boolean revoked) {
                Intrinsics.checkNotNullParameter(peer, "peer");
                // The stop notice may arrive on any thread, but invokeMethod must run on the
                // platform main thread, hence the hop to the UI thread.
                runOnUiThread(new Runnable() {
                    public final void run() {
                        channel.invokeMethod("stopped", MapsKt.mapOf(TuplesKt.to("peer", peer), TuplesKt.to("revoked", revoked)));
                    }
                });
            }

            @Override
            public Unit invoke(String str, Boolean bool) {
                this.notifyStopped(str, bool.booleanValue());
                return Unit.INSTANCE;
            }
        };
        // The same object is stored in vpnStateListener, which lets onDestroy compare it before it
        // unregisters.
        RockdVpnService.companion.setStopCallback(vpnStateListener);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result r) {
                MainActivity.handleVpnCall(MainActivity.this, call, r);
            }
        });
    }

    @Override
    public void configureFlutterEngine(final FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        setupVpnChannel(flutterEngine);
        BinaryMessenger it = flutterEngine.getDartExecutor().getBinaryMessenger();
        Intrinsics.checkNotNullExpressionValue(it, "flutterEngine.dartExecutor.binaryMessenger");
        this.activityResultHelper = new ActivityResultHelper(this, it);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rockd/host").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result r) {
                MainActivity.handleHostCall(MainActivity.this, call, r);
            }
        });
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rockd/video").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result r) {
                // The engine is captured because the video handler creates surface producers from
                // its renderer.
                MainActivity.handleVideoCall(flutterEngine, MainActivity.this, call, r);
            }
        });
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rockd/pad").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result r) {
                MainActivity.handlePadCall(MainActivity.this, call, r);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is given the first chance at the result, and any code it consumes is not
        // looked at again.
        ActivityResultHelper activityResultHelper = this.activityResultHelper;
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultHelper != null && activityResultHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // Request code 8 is the VPN consent dialog started by "prepare".
        if (requestCode == 8) {
            MethodChannel.Result result = this.vpnPermissionResult;
            if (result != null) {
                // A cancelled dialog or any other code than RESULT_OK answers false.
                result.success(Boolean.valueOf(resultCode == RESULT_OK));
            }
            this.vpnPermissionResult = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which is where FlutterActivity creates and configures the
        // engine, so the storage directory is resolved before any channel call can ask for it.
        AppStorage.INSTANCE.storageDir(this);
        super.onCreate(savedInstanceState);
        // Notification permission exists only from API 33 (TIRAMISU). Request code 1 matches
        // neither the 7 nor the 9 branch, so its outcome reaches only super and the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Override
    public void onDestroy() {
        // All video and audio sessions are stopped and both maps cleared, so no session outlives
        // the activity.
        Iterator it = this.videoSessions.values().iterator();
        while (it.hasNext()) {
            ((VideoSession) it.next()).stop();
        }
        this.videoSessions.clear();
        Map map = this.audioSessions;
        Iterator it2 = map.values().iterator();
        while (it2.hasNext()) {
            ((AudioSession) it2.next()).stop();
        }
        map.clear();
        final TextureRegistry.SurfaceProducer producer = this.previewProducer;
        this.previewProducer = null;
        // Same deferred release as "previewStop": the field is cleared now, and the surface is
        // released on the UI thread after CameraController runs the callback.
        CameraController.INSTANCE.post(null, 0, new Function0<Unit>() {
            public final void releaseOnUiThread() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public final void run() {
                        if (producer != null) {
                            producer.release();
                        }
                    }
                });
            }

            @Override
            public Unit invoke() {
                releaseOnUiThread();
                return Unit.INSTANCE;
            }
        });
        RockdVpnService.Companion companion2 = RockdVpnService.companion;
        // Clears the service's stop callback only if it is still this instance's listener, so a
        // listener registered by another instance stays in place.
        if (companion2.getStopCallback() == this.vpnStateListener) {
            companion2.setStopCallback(null);
        }
        // A pending VPN consent request is answered false so the Dart side does not wait forever.
        final MethodChannel.Result result = this.vpnPermissionResult;
        if (result != null) {
            result.success(false);
        }
        this.vpnPermissionResult = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so readers see false as soon as pausing begins.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean shotGranted = false;
        ActivityResultHelper activityResultHelper = this.activityResultHelper;
        boolean callGranted = false;
        if (activityResultHelper != null && activityResultHelper.handlePermissions(requestCode)) {
            return;
        }
        // 7: camera and microphone for calls, 9: screenshot permission; both need every grant.
        if (requestCode == 7) {
            MethodChannel.Result result = this.callPermissionResult;
            if (result != null) {
                // An empty grantResults array means the request was interrupted, and it counts as
                // refused. For example, [GRANTED, DENIED] stops at index 1 and answers false,
                // while [GRANTED, GRANTED] runs off the end and answers true.
                if (!(grantResults.length == 0)) {
                    int index = 0;
                    while (true) {
                        if (index >= grantResults.length) {
                            callGranted = true;
                            break;
                        } else {
                            int it = grantResults[index];
                            // The first refused entry makes the answer false.
                            if (!(it == PackageManager.PERMISSION_GRANTED)) {
                                break;
                            } else {
                                index++;
                            }
                        }
                    }
                }
                result.success(Boolean.valueOf(callGranted));
            }
            this.callPermissionResult = null;
        }
        if (requestCode == 9) {
            MethodChannel.Result result2 = this.shotPermissionResult;
            if (result2 != null) {
                // Same rule as code 7: empty means refused, and every entry must be granted.
                if (!(grantResults.length == 0)) {
                    int index2 = 0;

                    while (true) {
                        if (index2 >= grantResults.length) {
                            shotGranted = true;
                            break;
                        } else {
                            int it2 = grantResults[index2];
                            if (!(it2 == PackageManager.PERMISSION_GRANTED)) {
                                break;
                            } else {
                                index2++;
                            }
                        }
                    }
                }
                result2.success(Boolean.valueOf(shotGranted));
            }
            this.shotPermissionResult = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume, so the flag turns true only once resuming has finished.
        resumed = true;
    }

    /**
     * Posts a heads-up notification with the given title and text, shown when another device asks
     * to connect. Tapping it returns to this activity, and "cancelAsk" removes it.
     */
    public final void showAskNotification(String title, String text) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSetup.create();
            // IMPORTANCE_HIGH lets the request show as a heads-up notification.
            nm.createNotificationChannel(NotificationChannels.create("rockd-ask", "有设备要连本机", NotificationManager.IMPORTANCE_HIGH));
        }

        // FLAG_ACTIVITY_SINGLE_TOP brings back the running activity instead of stacking a new one;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent intent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notification once it is tapped; the builder comes from
        // RockdService with the "rockd-ask" channel id.
        Notification notif = RockdService.companion.builder(this, "rockd-ask").setSmallIcon(Icons.SMALL_ICON).setContentTitle(title).setContentText(text).setContentIntent(intent).setAutoCancel(true).build();
        Intrinsics.checkNotNullExpressionValue(notif, "RockdService.builder(thi…rue)\n            .build()");
        // Fixed id 2, so a new request replaces the previous one instead of stacking.
        nm.notify(2, notif);
    }

    /**
     * Static holder so other code can check whether the activity is in the foreground without
     * holding an instance.
     */
    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker x0) {
            this();
        }

        public final boolean isResumed() {
            return MainActivity.isActivityResumed();
        }
    }
}
