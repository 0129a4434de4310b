package core;

import android.content.Context;
import android.provider.Settings;

/** The floating extra: it needs the permission to draw over other apps. */
public final class OverlayPermissionHelper {
    public static final OverlayPermissionHelper INSTANCE = new OverlayPermissionHelper();

    private OverlayPermissionHelper() {
    }

    public boolean isGranted(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    /** Switched on by the user and granted. */
    public boolean isActive(Context ctx) {
        return AppStorage.INSTANCE.flutterFlag(ctx, "float") && isGranted(ctx);
    }
}
