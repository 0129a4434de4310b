package io.dalvotia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.util.Log

import ffi.FFI

/**
 * Android [VpnService] glue that turns the native RockTun IP tunnel on and off.
 *
 * [onStartCommand] reads the gateway id, key and password off the start intent,
 * builds the TUN device and hands its raw fd to `FFI.startVpn(...)`. An intent
 * with [STOP_ACTION] tears the tunnel down through [stopTunnel]. A watchdog
 * thread stops the service once the native tunnel ends on its own.
 */
class RockTunVpnService : VpnService() {

    companion object {
        private const val TAG = "RockTunVpn"
        private const val NOTIFICATION_CHANNEL_ID = "rocktun_vpn"
        private const val NOTIFICATION_ID = 0x52544E // "RTN"
        const val STOP_ACTION = "io.dalvotia.rocktun.STOP"

        @Volatile
        var running: Boolean = false
            private set

        // Polls the native tunnel; once it has been seen running and then stops,
        // the service is torn down on the main thread.
        private fun watchNativeTunnel(service: RockTunVpnService) {
            // Set only after a poll sees the native tunnel up, so a tunnel that has not come up
            // yet is not taken as ended.
            var sawRunning = false
            while (running && !Thread.currentThread().isInterrupted) {
                try {
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    return
                }

                // A failing status call counts as not running. It only stops the service once the
                // tunnel has been seen running.
                val active = try {
                    FFI.isVpnRunning()
                } catch (e: Exception) {
                    false
                }

                if (active) {
                    sawRunning = true
                    continue
                }

                if (!sawRunning) {
                    continue
                }

                Log.i(TAG, "native tunnel ended (heartbeat timeout / error) — stopping VpnService")
                // stopTunnel touches the foreground state and calls stopSelf, so it is posted to
                // the main looper instead of running on this thread.
                Handler(service.mainLooper).post {
                    stopOnMainThread(service)
                }
                // Return after posting so that only one stop is queued per watchdog.
                return
            }
        }

        private fun stopOnMainThread(service: RockTunVpnService) {
            service.stopTunnel()
        }
    }

    @Volatile
    private var watchdog: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns START_NOT_STICKY so the system does not restart the service.
        if (intent?.action == STOP_ACTION) {
            stopTunnel()
            return START_NOT_STICKY
        }

        // A sticky restart delivers a null intent. All three values are then empty, and
        // startTunnel stops the service because the gateway is empty.
        val gateway = intent?.getStringExtra("gateway") ?: ""
        val key = intent?.getStringExtra("key") ?: ""
        val password = intent?.getStringExtra("password") ?: ""

        showForegroundNotification()
        startTunnel(gateway, key, password)
        return START_STICKY
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // System revoked VPN permission — fully tear down
        stopTunnel()
        super.onRevoke()
    }

    @Suppress("DEPRECATION")
    private fun showForegroundNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "RockTun VPN",
                NotificationManager.IMPORTANCE_LOW
            )
            manager.createNotificationChannel(channel)
        }

        val builder = Notification.Builder(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_CHANNEL_ID)
        }
        builder.setContentTitle("RockTun")
            .setContentText("IP 隧道运行中")
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
        val notification = builder.build()

        startForeground(NOTIFICATION_ID, notification)
    }

    private fun startWatchdog() {
        // Interrupt any earlier watchdog so that only one thread polls the tunnel.
        watchdog?.interrupt()
        val t = Thread { watchNativeTunnel(this) }
        // A daemon thread does not keep the process alive.
        t.isDaemon = true
        t.start()
        watchdog = t
    }

    private fun startTunnel(gateway: String, key: String, password: String) {
        // running lives in the companion object, so this guard covers every instance of the
        // service.
        if (running) {
            Log.w(TAG, "already running")
            return
        }

        // Never start a native tunnel without a gateway id.
        if (gateway.isEmpty()) {
            Log.e(TAG, "empty gateway id")
            stopSelf()
            return
        }

        try {
            val builder = Builder()
                .setSession("RockTun")
                .setMtu(1400)
                .addAddress("10.7.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("8.8.8.8")

            // Exclude this app's own process from the VPN so its sockets are not
            // routed back into the tun device.
            try {
                // If the package cannot be excluded, the tunnel is still built and the app's own
                // traffic goes through it.
                builder.addDisallowedApplication(packageName)
            } catch (e: Exception) {
                Log.w(TAG, "addDisallowedApplication: ${e.message}")
            }

            val pfd = builder.establish()

            if (pfd == null) {
                Log.e(TAG, "establish() returned null — VPN permission not granted?")
                stopSelf()
                return
            }

            // Hand raw fd ownership to native code; `pfd` must not be used or
            // closed after this point.
            val rawFd = pfd.detachFd()

            // Set before the native start so that the watchdog loop condition holds. If startVpn
            // throws, the catch clears it again.
            running = true
            FFI.startVpn(rawFd, gateway, key, password)
            Log.i(TAG, "RockTun VPN established -> gateway=$gateway")

            startWatchdog()
        } catch (e: Exception) {
            Log.e(TAG, "startTunnel failed", e)
            running = false
            stopSelf()
        }
    }

    private fun stopForegroundCompat() {
        // The stopForeground(Int) overload needs API 24. Older versions use the boolean form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }

    private fun stopTunnel() {
        // The watchdog is interrupted before the native stop so it does not post a second stop for
        // this teardown.
        watchdog?.interrupt()
        watchdog = null
        try {
            FFI.stopVpn()
        } catch (e: Exception) {
            // The service goes down either way.
            Log.w(TAG, "stopVpn: ${e.message}")
        }
        running = false
        stopForegroundCompat()
        stopSelf()
        Log.i(TAG, "RockTun VPN stopped")
    }
}
