// Robolectric shadow standing in for the TUN interface behind VpnService.Builder: under
// Robolectric the real builder throws NoSuchMethodError in addAddress, and establish needs the
// system's VPN service. The interface here is a file standing in for the tun device, opened for
// real, so establish gives a real descriptor; it is null while the user has not consented.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Checks each address, route and DNS server much as the platform builder does, keeping them as
 * text; establish returns null until VpnService.prepare gives null, and otherwise opens a fresh
 * temporary file read-write in place of a tun device and records the collected settings in
 * lastInterface.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** What the last interface brought up looks like. */
    public static volatile String lastInterface;

    @RealObject
    private VpnService.Builder builder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> excluded = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress a = numeric(address);
        check(a, prefixLength);
        if (a.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        addresses.add(a.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress a = numeric(address);
        check(a, prefixLength);
        // The bits past the prefix must be zero.
        byte[] bytes = a.getAddress();
        for (int bit = prefixLength; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                throw new IllegalArgumentException("Bad address");
            }
        }
        routes.add(a.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress a = numeric(address);
        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        dnsServers.add(a.getHostAddress());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
        excluded.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service()) != null) {
            return null;
        }
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile();
        // Unlike Android, which hands back the descriptor of a kernel tun interface, each call
        // here opens a new empty file, so nothing read from it is network traffic.
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(File.createTempFile("tun", null, dir), ParcelFileDescriptor.MODE_READ_WRITE);
        lastInterface = "addresses=" + addresses + " routes=" + routes + " dns=" + dnsServers + " excluded=" + excluded;
        return tun;
    }

    @Resetter
    public static void reset() {
        lastInterface = null;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    private static void check(InetAddress a, int prefixLength) {
        if (a.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        int max = a instanceof Inet4Address ? 32 : a instanceof Inet6Address ? 128 : -1;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }
}
