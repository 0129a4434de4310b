package io.dalvotia.rockd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import core.AppStorage;
import ffi.FFI;
import kotlin.Pair;

/** What ShareActivity needs: the devices to offer, and sending to one of them. */
public final class ShareHelper {
    public static final ShareHelper INSTANCE = new ShareHelper();

    private ShareHelper() {
    }

    public List<Device> recentDevices(Context ctx) {
        return devices(ctx, "recent");
    }

    public List<Device> favoriteDevices(Context ctx) {
        return devices(ctx, "favorites");
    }

    private List<Device> devices(Context ctx, String key) {
        List<Device> list = new ArrayList<>();
        JSONArray entries = AppStorage.INSTANCE.peers(ctx).optJSONArray(key);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject o = entries.optJSONObject(i);
            if (o != null && !o.optString("id").isEmpty()) {
                list.add(new Device(o.optString("id"), o.optString("name")));
            }
        }
        return list;
    }

    /** Why the account's devices cannot be listed, or null when they can. */
    public String accountError(Context ctx) {
        if (ctx.getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
            return "没有网络";
        }
        if (FFI.accountName() == null) {
            return "没登录账号，登录后这里列出账号下的设备";
        }
        return null;
    }

    /**
     * (devices, "") or (null, why). ShareActivity takes the second half as a non-null string,
     * so success carries "" rather than null.
     */
    public Pair<List<Device>, String> accountDevices() {
        try {
            List<Device> list = new ArrayList<>();
            for (String id : FFI.accountDevices()) {
                list.add(new Device(id, FFI.deviceName(id)));
            }
            return new Pair<>(list, "");
        } catch (IOException e) {
            return new Pair<>(null, String.valueOf(e.getMessage()));
        }
    }

    public Set<String> onlineDeviceIds() {
        return new HashSet<>(Arrays.asList(FFI.onlineDevices()));
    }

    /** Puts text on the device's clipboard; null, or why it failed. */
    public String sendText(Context app, Device p, String text) {
        try {
            FFI.sendText(p.getId(), text);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /** The image as PNG; throws when the file is no image. */
    public byte[] toPng(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            throw new IOException("不是图片：" + file.getName());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** Puts a PNG on the device's clipboard; null, or why it failed. */
    public String sendImage(Context app, Device p, byte[] png) {
        try {
            FFI.sendImage(p.getId(), png);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Sends the files to the device's Download folder; throws on failure (unchecked, as the
     * caller declares none), tells the user on success.
     */
    public void sendFiles(Context app, Device p, List<File> files) {
        String[] paths = new String[files.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = files.get(i).getPath();
        }
        try {
            FFI.sendFiles(p.getId(), paths);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        showNotice(app, files.size() + " 个文件传到了 " + p.getLabel() + " 的「下载」", false);
    }

    /** A toast, shown from any thread; an error stays longer. */
    public void showNotice(Context ctx, String text, boolean error) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, text, error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
