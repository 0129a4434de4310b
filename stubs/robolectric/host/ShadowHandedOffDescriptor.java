// Robolectric shadow standing in for the kernel's hand-off of a raw descriptor: detachFd and
// adoptFd fail under Robolectric's own ParcelFileDescriptor shadow. A detached descriptor stays
// open, held here by its number, until adoptFd takes it back and closes it.
package host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowHandedOffDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject
    private ParcelFileDescriptor descriptor;
    private boolean handedOff;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        handedOff = true;
        detached.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor pfd = detached.remove(fd);
        if (pfd == null) {
            throw new IllegalArgumentException("Bad file descriptor " + fd);
        }
        ((ShadowHandedOffDescriptor) Shadow.extract(pfd)).handedOff = false;
        return pfd;
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        if (!handedOff) {
            super.close();
        }
    }

    @Resetter
    public static void reset() {
        ShadowParcelFileDescriptor.reset();
        detached.clear();
    }
}
