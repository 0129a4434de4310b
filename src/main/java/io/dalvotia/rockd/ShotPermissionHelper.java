package io.dalvotia.rockd;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import core.AppStorage;

/** The screenshot extra: it needs to read the device's images. */
public final class ShotPermissionHelper {
    public static final ShotPermissionHelper INSTANCE = new ShotPermissionHelper();

    private ShotPermissionHelper() {
    }

    public String permission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public boolean isGranted(Context ctx) {
        return ctx.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Switched on by the user and granted. */
    public boolean isActive(Context ctx) {
        return AppStorage.INSTANCE.flutterFlag(ctx, "shot") && isGranted(ctx);
    }
}
