// Robolectric shadow standing in for the system's screen-capture service: a projection is
// handed out for a consent that the user answered with OK.
package host;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
    }
}
