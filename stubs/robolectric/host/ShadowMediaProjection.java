// Robolectric shadow standing in for a screen capture: the virtual display is made by the
// display manager, and stop releases it and tells the registered callbacks.
package host;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the last virtual display made through the display manager; stop acts only once, releasing
 * that display and posting onStop to each registered callback on its handler.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    private VirtualDisplay display;
    private boolean stopped;

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
            VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        display = dm.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        return display;
    }

    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (display != null) {
            display.release();
        }
        callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
    }
}
