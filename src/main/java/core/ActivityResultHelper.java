package core;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.util.HashSet;
import java.util.Set;

import io.dalvotia.rockd.ScreenSharing;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Owns the requests that MainActivity issues for others: the screen-capture consent that
 * ScreenSharing asks for. Results come back through MainActivity, which hands them here first.
 */
public final class ActivityResultHelper {
    /** Request code of the screen-capture consent. */
    public static final int SCREEN_CAPTURE = 10;

    private final Activity activity;
    private final MethodChannel video;
    /** Request codes issued here and not answered yet. */
    private final Set<Integer> issued = new HashSet<>();

    public ActivityResultHelper(Activity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.video = new MethodChannel(messenger, "rockd/video");
        ScreenSharing.INSTANCE.setConsentHelper(this);
    }

    /** Shows the system's screen-capture consent. */
    public void askScreenCapture() {
        MediaProjectionManager mpm = activity.getSystemService(MediaProjectionManager.class);
        issued.add(SCREEN_CAPTURE);
        activity.startActivityForResult(mpm.createScreenCaptureIntent(), SCREEN_CAPTURE);
    }

    /** True for the consent issued here: ScreenSharing gets the answer and Dart the new state. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!issued.remove(requestCode)) {
            return false;
        }
        ScreenSharing.INSTANCE.onConsent(resultCode, data);
        video.invokeMethod("sharing", ScreenSharing.INSTANCE.isSharing());
        return true;
    }

    /** True only for a request code issued here. */
    public boolean handlePermissions(int requestCode) {
        return issued.remove(requestCode);
    }
}
