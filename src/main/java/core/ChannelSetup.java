package core;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The notification channel of the app's background service. */
public final class ChannelSetup {
    public static final String SERVICE_CHANNEL = "rockd-service";

    private ChannelSetup() {
    }

    public static void create() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        Context ctx = AppStorage.INSTANCE.getContext();
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                NotificationChannels.create(SERVICE_CHANNEL, "后台运行", NotificationManager.IMPORTANCE_LOW));
    }
}
