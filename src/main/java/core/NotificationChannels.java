package core;

import android.app.NotificationChannel;

public final class NotificationChannels {
    private NotificationChannels() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
