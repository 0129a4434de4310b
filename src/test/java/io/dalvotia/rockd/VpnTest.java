/*
 * Drives the app's VPN code under Robolectric through the Harness's host, using Dart calls on
 * rockd/vpn, system and user actions such as consent answers and revokes, and intents to
 * RockTunVpnService. Consent is set by choosing what ShadowVpnService.prepare returns. Results are
 * read from call replies, printed lines, ShadowTunBuilder.lastInterface, /proc/self/fd and the
 * stub FFI's running state.
 */
package io.dalvotia.rockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import ffi.FFI;
import host.Host;
import host.ShadowTunBuilder;

public class VpnTest extends Harness {
    /**
     * This start has two routes and no exit; the built interface should carry exactly these
     * routes, and state should echo this JSON back.
     */
    private static final String START = "rockd/vpn start {\"peer\":\"123456789\",\"exit\":false,\"routes\":[\"192.168.1.0/24\",\"10.20.0.0/16\"]}";

    /**
     * VpnService.prepare returns null once the user has consented, so no dialog is needed. The
     * host's default prepare result is the consent dialog, so without this call start fails with
     * "VPN permission not granted".
     */
    private static void consent() {
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * A prepare asked while the first dialog is open makes the first reply false, and the second
     * takes the dialog's answer. Once consent is given, prepare answers true at once; after a
     * revoke it waits again, and cancel gives false.
     */
    @Test
    public void prepareAsksOnceAndASecondAskAnswersTheFirstWithFalse() throws IOException {
        Host.Reply first = host.call("rockd/vpn prepare");
        Host.Reply second = host.call("rockd/vpn prepare");
        assertEquals("false", first.text);
        assertTrue(printed("dialog com.android.vpndialogs/.ConfirmDialog (request 8)"));
        run("answer ok");
        assertEquals("true", second.await());
        assertEquals("true", ask("rockd/vpn prepare"));
        run("revoke");
        Host.Reply refused = host.call("rockd/vpn prepare");
        run("answer cancel");
        assertEquals("false", refused.await());
    }

    @Test
    public void startBuildsTheInterfaceAndAnswersTheDescriptor() {
        consent();
        String fd = ask(START);
        // The reply is the descriptor number; its /proc/self/fd entry exists only while that
        // descriptor is open in this process.
        assertTrue(new File("/proc/self/fd/" + fd).exists());
        // The interface gets a fixed /32 address, the requested routes in order, no DNS, and the
        // app's own package excluded.
        assertEquals("addresses=[10.66.0.2/32] routes=[192.168.1.0/24, 10.20.0.0/16] dns=[] excluded=[io.dalvotia.rockd]",
                ShadowTunBuilder.lastInterface);
        assertEquals("{\"peer\":\"123456789\",\"exit\":false,\"routes\":[\"192.168.1.0/24\",\"10.20.0.0/16\"]}", ask("rockd/vpn state"));
        ask("rockd/vpn stop");
    }

    @Test
    public void exitSendsAllTraffic() {
        consent();
        ask("rockd/vpn start {\"peer\":\"123456789\",\"exit\":true,\"routes\":[]}");
        // With exit true and no routes, a default route takes all IPv4 traffic.
        assertTrue(ShadowTunBuilder.lastInterface.contains("routes=[0.0.0.0/0]"));
        ask("rockd/vpn stop");
    }

    @Test
    public void anInterfaceThatCannotBeBuiltIsAnEstablishError() {
        // Start fails with the code establish when consent is missing, when a route address is
        // rejected, or when a name stands where a numeric address is needed. No failure leaves a
        // tunnel, so state stays null.
        assertEquals("error establish: VPN permission not granted", ask(START));
        consent();
        assertEquals("error establish: Bad address", ask("rockd/vpn start {\"peer\":\"1\",\"routes\":[\"192.168.1.7/24\"]}"));
        assertEquals("error establish: Not a numeric address: vpn.example", ask("rockd/vpn start {\"peer\":\"1\",\"routes\":[\"vpn.example/8\"]}"));
        assertEquals("null", ask("rockd/vpn state"));
    }

    @Test
    public void stopTakesTheTunnelDownAndTellsDart() {
        consent();
        ask(START);
        ask("rockd/vpn stop");
        // Lines starting with "->" are messages Java sent toward Dart; a stop that Dart asked for
        // reports revoked false.
        assertTrue(printed("-> rockd/vpn stopped {\"peer\":\"123456789\",\"revoked\":false}"));
        assertEquals("null", ask("rockd/vpn state"));
    }

    @Test
    public void aRevokeBySystemTellsDartRevoked() throws IOException {
        consent();
        ask(START);
        // A revoke by the system reports revoked true, unlike a stop.
        run("revoke");
        assertTrue(printed("-> rockd/vpn stopped {\"peer\":\"123456789\",\"revoked\":true}"));
        assertEquals("null", ask("rockd/vpn state"));
    }

    @Test
    public void closeFdClosesTheDescriptorAndAMissingFdIsFine() {
        consent();
        String fd = ask(START);
        // closeFd replies null both with the descriptor and with no fd at all.
        assertEquals("null", ask("rockd/vpn closeFd {\"fd\":" + fd + "}"));
        assertFalse(new File("/proc/self/fd/" + fd).exists());
        assertEquals("null", ask("rockd/vpn closeFd {}"));
        ask("rockd/vpn stop");
    }

    @Test
    public void theStopCallbackStaysWithTheActivityThatSetIt() {
        // A second MainActivity takes over the stop callback. Destroying the first one must not
        // clear it; only destroying its owner sets it to null.
        ActivityController<MainActivity> newer = Robolectric.buildActivity(MainActivity.class).setup();
        Object listener = RockdVpnService.companion.getStopCallback();
        assertSame(newer.get().vpnStateListener, listener);
        host.main.pause().stop().destroy();
        assertSame(listener, RockdVpnService.companion.getStopCallback());
        newer.pause().stop().destroy();
        assertNull(RockdVpnService.companion.getStopCallback());
    }

    @Test
    public void rockTunHandsTheInterfaceToTheNativeTunnelUntilStopped() throws IOException {
        consent();
        device("123456789", "Gateway");
        run("rocktun start 123456789 key secret");
        // The FFI tunnel runs only while RockTunVpnService is up; stop must end both.
        assertTrue(FFI.isVpnRunning());
        assertNotNull(host.service("RockTunVpnService"));
        assertEquals("addresses=[10.7.0.2/24] routes=[0.0.0.0/0] dns=[8.8.8.8] excluded=[io.dalvotia.rockd]", ShadowTunBuilder.lastInterface);
        run("rocktun stop");
        assertFalse(FFI.isVpnRunning());
        assertNull(host.service("RockTunVpnService"));
    }

    @Test
    public void rockTunStopsWithoutAGatewayOrWithoutConsent() throws IOException {
        consent();
        // With no arguments the gateway is empty. Then, after consent is withdrawn through a
        // non-null prepare intent, even a present gateway leaves no service and no tunnel.
        run("rocktun start");
        assertNull(host.service("RockTunVpnService"));
        ShadowVpnService.setPrepareResult(new android.content.Intent());
        device("123456789", "");
        run("rocktun start 123456789 k p");
        assertNull(host.service("RockTunVpnService"));
        assertFalse(FFI.isVpnRunning());
    }

    @Test
    public void theWatchdogStopsRockTunOnceTheTunnelEndsByItself() throws IOException {
        consent();
        File gateway = device("123456789", "");
        run("rocktun start 123456789 k p");
        // The watchdog takes the tunnel as ended only after it has seen it running.
        host.waitUntil(() -> false, 1700);
        // The folder must be empty before it can be deleted. Once it is gone, the stub FFI sees
        // the gateway offline and its heartbeat closes the tunnel; the service is expected to stop
        // within 5 s.
        new File(gateway, "name").delete();
        gateway.delete();
        assertTrue(host.waitUntil(() -> host.service("RockTunVpnService") == null, 5000));
        assertTrue(printed("native tunnel ended"));
    }
}
