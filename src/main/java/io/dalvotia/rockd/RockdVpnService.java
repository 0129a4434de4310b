package io.dalvotia.rockd;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The VPN interface toward a peer. The service builds the TUN interface and hands its descriptor
 * to Dart, whose native core runs the tunnel over it.
 */
public final class RockdVpnService extends VpnService {
    public static final Companion companion = new Companion();

    private static final String TAG = "rockd-vpn";
    private static final String ACTION_STOP = "io.dalvotia.rockd.VPN_STOP";
    /** This device's own address inside the tunnel. */
    private static final String ADDRESS = "10.66.0.2";

    private static final Queue<Start> starts = new ConcurrentLinkedQueue<>();
    private static volatile VpnState state;
    private static volatile Function2 stopCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            down(false);
            return START_NOT_STICKY;
        }
        Start start = starts.poll();
        if (start != null) {
            establish(start);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        down(true);
    }

    private void establish(Start start) {
        ParcelFileDescriptor pfd;
        try {
            VpnState want = start.state;
            Builder builder = new Builder().setSession("rockd " + want.getPeer()).addAddress(ADDRESS, 32);
            for (Object route : want.getRoutes()) {
                String[] parts = String.valueOf(route).split("/", 2);
                builder.addRoute(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 32);
            }
            if (want.isExit()) {
                builder.addRoute("0.0.0.0", 0);
            }
            // The app's own sockets stay outside, or they would loop back into the tunnel.
            builder.addDisallowedApplication(getPackageName());
            pfd = builder.establish();
        } catch (Exception e) {
            Log.w(TAG, "establish: " + e);
            start.callback.invoke(null, e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        if (pfd == null) {
            start.callback.invoke(null, "VPN permission not granted");
            return;
        }
        state = start.state;
        start.callback.invoke(pfd.detachFd(), null);
    }

    private void down(boolean revoked) {
        VpnState s = state;
        state = null;
        Function2 callback = stopCallback;
        if (s != null && callback != null) {
            callback.invoke(s.getPeer(), revoked);
        }
        stopSelf();
    }

    public static final class VpnState {
        private final String peer;
        private final boolean exit;
        private final List routes;

        public VpnState(String peer, boolean exit, List routes) {
            this.peer = peer;
            this.exit = exit;
            this.routes = routes;
        }

        public String getPeer() {
            return peer;
        }

        public boolean isExit() {
            return exit;
        }

        public List getRoutes() {
            return routes;
        }
    }

    /** A start waiting for the service: the state it brings up, and whom to answer. */
    private static final class Start {
        final VpnState state;
        final Function2<? super Integer, ? super String, Unit> callback;

        Start(VpnState state, Function2<? super Integer, ? super String, Unit> callback) {
            this.state = state;
            this.callback = callback;
        }
    }

    public static final class Companion {
        /**
         * Starts the service, which builds the interface: routes are "a.b.c.d/n", exit sends all
         * traffic. callback gets (fd, null) with the detached descriptor, or (null, why).
         */
        public void startVpn(Context ctx, String peer, boolean exit, List routes, Function2<? super Integer, ? super String, Unit> callback) {
            starts.add(new Start(new VpnState(peer, exit, routes), callback));
            ctx.startService(new Intent(ctx, RockdVpnService.class));
        }

        public void stopVpn(Context ctx) {
            ctx.startService(new Intent(ctx, RockdVpnService.class).setAction(ACTION_STOP));
        }

        /** The tunnel's peer, exit and routes, or null while it is down. */
        public VpnState getState() {
            return state;
        }

        /** Closes a descriptor that Dart is done with. */
        public void closeFd(int fd) {
            try {
                ParcelFileDescriptor.adoptFd(fd).close();
            } catch (Exception e) {
                Log.w(TAG, "closeFd " + fd + ": " + e);
            }
        }

        /** Gets (peer, revoked) when the tunnel goes down. */
        public Function2 getStopCallback() {
            return stopCallback;
        }

        public void setStopCallback(Function2 callback) {
            stopCallback = callback;
        }
    }
}
