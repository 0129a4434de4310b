package io.dalvotia.rockd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import core.ActivityResultHelper;
import core.AppStorage;

/** Shares this device's screen: a MediaProjection mirrored into the media host's screen source. */
public final class ScreenSharing {
    public static final ScreenSharing INSTANCE = new ScreenSharing();

    private ActivityResultHelper consentHelper;
    private MediaProjection projection;
    private VirtualDisplay display;

    private ScreenSharing() {
    }

    /** The helper of the activity now on screen, which asks the user for consent. */
    public void setConsentHelper(ActivityResultHelper helper) {
        consentHelper = helper;
    }

    public boolean isSharing() {
        return projection != null;
    }

    /** Asks for consent; sharing starts once it is given (onConsent). */
    public void startSharing() {
        if (projection == null && consentHelper != null) {
            consentHelper.askScreenCapture();
        }
    }

    /** The user's answer to the consent: with it, the screen goes to source 0. */
    public void onConsent(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || projection != null) {
            return;
        }
        Context ctx = AppStorage.INSTANCE.getContext();
        MediaProjection p = ctx.getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data);
        if (p == null) {
            return;
        }
        projection = p;
        p.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (projection == p) {
                    stopSharing();
                }
            }
        }, new Handler(Looper.getMainLooper()));
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        display = p.createVirtualDisplay("rockd-screen", m.widthPixels, m.heightPixels, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ScreenHostJni.sourceSurface(0), null, null);
    }

    public void stopSharing() {
        MediaProjection p = projection;
        projection = null;
        if (display != null) {
            display.release();
            display = null;
        }
        if (p != null) {
            p.stop();
        }
        ScreenHostJni.closeSource(0);
    }
}
