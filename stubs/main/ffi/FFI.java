// Stand-in for the app's native core (the Rust library behind ffi.FFI), which is not part of
// this build. Other devices are folders: the system property rockd.peers names a folder, and
// each subfolder named by a device id is that device, online while it exists, its display name
// in a file "name". A device's clipboard is the file "clipboard" in its folder, its downloads
// the folder "Download". The account service is a plain stand-in: signed in while the system
// property rockd.account is set, its devices then being every device folder.
package ffi;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FFI {
    private static final String TAG = "FFI";
    /** How often the tunnel checks that its gateway still answers. */
    private static final long HEARTBEAT_MS = 500;

    private static ParcelFileDescriptor tunnel;
    private static Thread heartbeat;

    private FFI() {
    }

    // ---- the RockTun IP tunnel ----

    /**
     * Takes ownership of the TUN descriptor and runs the tunnel to the gateway device until
     * stopVpn, or until the gateway stops answering. The key and password are the gateway's
     * business; the stand-in gateway takes any.
     */
    public static synchronized void startVpn(int fd, String gateway, String key, String password) throws IOException {
        stopVpn();
        ParcelFileDescriptor tun = ParcelFileDescriptor.adoptFd(fd);
        if (!isOnline(gateway)) {
            tun.close();
            throw new IOException("网关 " + gateway + " 不在线");
        }
        tunnel = tun;
        Thread t = new Thread(() -> beat(tun, gateway), "rocktun-heartbeat");
        t.setDaemon(true);
        heartbeat = t;
        t.start();
        Log.i(TAG, "tunnel up through " + gateway);
    }

    public static synchronized void stopVpn() {
        Thread t = heartbeat;
        heartbeat = null;
        if (t != null) {
            t.interrupt();
        }
        closeTunnel();
    }

    public static synchronized boolean isVpnRunning() {
        return tunnel != null;
    }

    private static void beat(ParcelFileDescriptor tun, String gateway) {
        try {
            while (isOnline(gateway)) {
                Thread.sleep(HEARTBEAT_MS);
            }
        } catch (InterruptedException e) {
            return;
        }
        synchronized (FFI.class) {
            if (tunnel == tun) {
                Log.w(TAG, "gateway " + gateway + " stopped answering; tunnel down");
                heartbeat = null;
                closeTunnel();
            }
        }
    }

    private static void closeTunnel() {
        ParcelFileDescriptor tun = tunnel;
        tunnel = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                Log.w(TAG, "closing the tunnel: " + e);
            }
        }
    }

    // ---- other devices ----

    public static String[] onlineDevices() {
        File[] dirs = peersDir().listFiles(File::isDirectory);
        List<String> ids = new ArrayList<>();
        if (dirs != null) {
            for (File d : dirs) {
                ids.add(d.getName());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static boolean isOnline(String id) {
        return !id.isEmpty() && new File(peersDir(), id).isDirectory();
    }

    /** The device's display name, or "" when it has none. */
    public static String deviceName(String id) {
        try {
            return new String(Files.readAllBytes(new File(device(id), "name").toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The signed-in account, or null. */
    public static String accountName() {
        return System.getProperty("rockd.account");
    }

    public static String[] accountDevices() throws IOException {
        if (accountName() == null) {
            throw new IOException("没登录账号");
        }
        return onlineDevices();
    }

    public static void sendText(String id, String text) throws IOException {
        writeClipboard(id, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendImage(String id, byte[] png) throws IOException {
        writeClipboard(id, png);
    }

    /** Copies the files into the device's Download folder and puts them on its clipboard. */
    public static void sendFiles(String id, String[] paths) throws IOException {
        File downloads = new File(device(id), "Download");
        if (!downloads.isDirectory() && !downloads.mkdirs()) {
            throw new IOException("写不了 " + downloads);
        }
        StringBuilder uris = new StringBuilder();
        for (String path : paths) {
            File src = new File(path);
            Files.copy(src.toPath(), new File(downloads, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            uris.append("Download/").append(src.getName()).append("\r\n");
        }
        writeClipboard(id, uris.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- a device's files ----

    /** The entries of a folder on the device: a JSON array of stat objects. */
    public static String listDir(String id, String path) throws IOException {
        File dir = remote(id, path);
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException("没有这个文件夹：" + path);
        }
        JSONArray entries = new JSONArray();
        for (File f : files) {
            entries.put(statOf(f));
        }
        return entries.toString();
    }

    /** A JSON object with name, dir, size and mtime (ms). */
    public static String stat(String id, String path) throws IOException {
        File f = remote(id, path);
        if (!f.exists()) {
            throw new FileNotFoundException("没有这个路径：" + path);
        }
        return statOf(f).toString();
    }

    /** Copies a file of the device to a local path. */
    public static void fetch(String id, String path, String dest) throws IOException {
        File f = remote(id, path);
        if (!f.isFile()) {
            throw new FileNotFoundException("没有这个文件：" + path);
        }
        Files.copy(f.toPath(), new File(dest).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static JSONObject statOf(File f) {
        try {
            return new JSONObject().put("name", f.getName()).put("dir", f.isDirectory())
                    .put("size", f.isFile() ? f.length() : 0).put("mtime", f.lastModified());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File peersDir() {
        String dir = System.getProperty("rockd.peers");
        return new File(dir == null ? "" : dir);
    }

    private static File device(String id) throws IOException {
        if (!isOnline(id)) {
            throw new IOException("对方不在线");
        }
        return new File(peersDir(), id);
    }

    /** A path on the device; it may not leave the device's folder. */
    private static File remote(String id, String path) throws IOException {
        File root = device(id).getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath())) {
            throw new FileNotFoundException("没有这个路径：" + path);
        }
        return f;
    }

    private static void writeClipboard(String id, byte[] content) throws IOException {
        File dir = device(id);
        File tmp = new File(dir, ".clipboard");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content);
        }
        Files.move(tmp.toPath(), new File(dir, "clipboard").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
