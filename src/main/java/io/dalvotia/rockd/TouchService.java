package io.dalvotia.rockd;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/** The accessibility service that lets another device touch this screen once the user enables it. */
public final class TouchService extends AccessibilityService {
    public static final Companion companion = new Companion();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public static final class Companion {
        /** Whether the user has switched this service on in the accessibility settings. */
        public boolean isServiceEnabled(Context ctx) {
            String enabled = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null) {
                return false;
            }
            ComponentName me = new ComponentName(ctx, TouchService.class);
            for (String name : enabled.split(":")) {
                if (me.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
            return false;
        }
    }
}
