package io.dalvotia.rockd;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import core.AppStorage;
import core.ChannelSetup;
import core.Icons;

/** Keeps the app reachable by other devices while it is in the background. */
public final class RockdService extends Service {
    public static final Companion companion = new Companion();

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        AppStorage.INSTANCE.init(this);
        ChannelSetup.create();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = companion.builder(this, ChannelSetup.SERVICE_CHANNEL).setSmallIcon(Icons.SMALL_ICON)
                .setContentTitle("rockd").setContentText("在后台运行，别的设备能连过来").setContentIntent(open).setOngoing(true).build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final class Companion {
        public void start(Context ctx) {
            Intent intent = new Intent(ctx, RockdService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }

        /** A notification builder on channelId (channels exist from API 26). */
        public Notification.Builder builder(Context ctx, String channelId) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(ctx, channelId) : new Notification.Builder(ctx);
        }
    }
}
