// The host's part, standing in for Flutter's Dart side, the Android system and the user, around
// the app running under Robolectric. It starts MainActivity, delivers Dart calls to its channels
// and prints their replies and whatever Java sends toward Dart, and it does what the system and
// the user would: run the services the app starts, answer consent and permission dialogs, grant
// settings, share to ShareActivity and tap its dialog. The launcher and the tests both use it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import core.AppStorage;
import io.dalvotia.RockTunVpnService;
import io.dalvotia.rockd.MainActivity;
import io.dalvotia.rockd.ShareActivity;
import io.dalvotia.rockd.TouchService;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class Host {
    public static final String HELP = String.join("\n",
            "rockd/<channel> <method> [json]   a Dart call, e.g. rockd/vpn start {\"peer\":\"123456789\",\"routes\":[]}",
            "answer ok|cancel                  answer the consent dialog that is open (VPN, screen capture)",
            "allow [PERMISSION...] | deny      answer the permission dialog that is open (allow: all, or those named)",
            "grant overlay|a11y|<PERMISSION>   the user grants it in the settings",
            "pref <name> true|false            Dart's setting flutter.<name> (float, shot)",
            "peers <json>                      Dart writes peers.json",
            "share text <text> | image <path> | files <path>... | nothing | main",
            "                                  another app shares to ShareActivity",
            "dialog | tap <text> | id <digits> the share dialog: show it, tap a row, fill the ID dialog",
            "files [document-id]               the Files app: the roots, a folder's entries, or a file's bytes",
            "rocktun start <gateway> <key> <password> | rocktun stop   intents to RockTunVpnService",
            "revoke                            the system revokes the VPN",
            "close                             close MainActivity",
            "quit                              end (as does the end of input)");

    /** Everything printed, in order. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    public ActivityController<ShareActivity> share;

    private final PrintStream echo;
    private final DartExecutor dart;
    private final ComponentName vpnDialog = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Notification> foreground = new HashMap<>();
    private final Map<Integer, Notification> notifications = new HashMap<>();
    private ShadowActivity.IntentForResult dialog;
    private ShadowActivity.IntentForResult permissionDialog;
    private String tunSeen;
    private int logsSeen;
    private int toastsSeen;
    private int changesSeen;
    private int startId;
    private long lastPump = System.nanoTime();

    /** Starts MainActivity; echo, when given, also gets every printed line. */
    public Host(PrintStream echo) throws IOException {
        this.echo = echo;
        if (System.getProperty("rockd.peers") == null) {
            System.setProperty("rockd.peers", Files.createTempDirectory("peers").toString());
        }
        setUpDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        dart = main.get().getFlutterEngine().getDartExecutor();
        dart.setListener((channel, call) -> print("-> " + channel + " " + call.method + " " + json(call.arguments)));
        pump();
    }

    /** The system apps and devices this phone has, before the app starts. */
    private void setUpDevice() {
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        systemActivity(pm, "com.android.settings/.Settings", filter(Settings.ACTION_ACCESSIBILITY_SETTINGS, null, null),
                filter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package", null));
        systemActivity(pm, "com.android.browser/.Browser", filter(Intent.ACTION_VIEW, "http", null), filter(Intent.ACTION_VIEW, "https", null));
        systemActivity(pm, "com.android.documentsui/.FilesActivity", filter(Intent.ACTION_VIEW, null, DocumentsContract.Root.MIME_TYPE_ITEM));
        systemActivity(pm, app.getPackageManager().getPermissionControllerPackageName() + "/.GrantPermissionsActivity",
                filter(PackageManager.ACTION_REQUEST_PERMISSIONS, null, null));
        pm.addActivityIfNotPresent(vpnDialog);
        pm.addActivityIfNotPresent(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent());
        // The user has not consented to the VPN yet.
        ShadowVpnService.setPrepareResult(new Intent().setComponent(vpnDialog));
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
        // Decoding fails on what is no image, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    private static void systemActivity(ShadowPackageManager pm, String component, IntentFilter... filters) {
        ComponentName name = ComponentName.unflattenFromString(component);
        pm.addActivityIfNotPresent(name);
        for (IntentFilter f : filters) {
            pm.addIntentFilterForActivity(name, f);
        }
    }

    private static IntentFilter filter(String action, String scheme, String type) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            f.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                f.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return f;
    }

    private static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return c;
    }

    // ---- the Dart side ----

    /** A Dart call: "channel method [json]"; its reply is printed when it comes. */
    public Reply call(String line) {
        String[] p = line.trim().split("\\s+", 3);
        Reply reply = new Reply(p[0] + " " + p[1]);
        dart.dispatch(p[0], new MethodCall(p[1], p.length > 2 ? fromJson(p[2]) : null), reply);
        pump();
        return reply;
    }

    /** A Dart call whose reply is awaited: the reply's JSON, "error code: message", "not implemented", or null. */
    public String ask(String line) {
        return call(line).await();
    }

    public final class Reply implements MethodChannel.Result {
        private final String what;
        public volatile String text;

        Reply(String what) {
            this.what = what;
        }

        public String await() {
            waitUntil(() -> text != null, 5000);
            return text;
        }

        private void answer(String t) {
            text = t;
            print("<- " + what + ": " + t);
        }

        @Override
        public void success(Object result) {
            answer(json(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("not implemented");
        }
    }

    public static String json(Object value) {
        Object w = JSONObject.wrap(value);
        return (w instanceof String ? JSONObject.quote((String) w) : String.valueOf(w)).replace("\\/", "/");
    }

    public static Object fromJson(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + text);
        }
    }

    /** JSON as Flutter's codec hands it to Java: maps, lists, numbers, strings, booleans, null. */
    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, plain(o.get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(plain(a.get(i)));
            }
            return list;
        }
        return v == JSONObject.NULL ? null : v;
    }

    // ---- the system ----

    /** Lets the main thread run what is due, then does the system's part until nothing changes. */
    public synchronized void pump() {
        long now = System.nanoTime();
        long ms = (now - lastPump) / 1_000_000;
        lastPump = now;
        // Robolectric's paused main looper never advances its clock on its own, so the clock moves
        // forward by the wall-clock time since the last pump, and delayed posts come due roughly
        // as they would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        while (systemTurn()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until done() holds or ms pass; true when it holds. */
    public boolean waitUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private boolean systemTurn() {
        boolean changed = false;
        ShadowApplication system = shadowOf(app);
        if (!main.get().isDestroyed()) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
                if (isPermissionDialog(r.intent)) {
                    permissionDialog = r;
                    String[] asked = r.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    print("[system] asks for " + String.join(", ", asked) + " (request " + r.requestCode + "): allow or deny");
                } else if (r.requestCode >= 0) {
                    dialog = r;
                    print("[system] dialog " + r.intent.getComponent().flattenToShortString() + " (request " + r.requestCode + "): answer ok or cancel");
                }
            }
        }
        Intent opened;
        while ((opened = system.getNextStartedActivity()) != null) {
            if (!isPermissionDialog(opened) && (dialog == null || !opened.filterEquals(dialog.intent))) {
                print("[system] opens " + opened.toUri(0));
            }
        }
        Intent started;
        while ((started = system.getNextStartedService()) != null) {
            runService(started);
            changed = true;
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> e = it.next();
            Notification n = shadowOf(e.getValue().get()).getLastForegroundNotification();
            if (n != null && foreground.put(e.getKey(), n) != n) {
                print("[system] " + e.getKey() + " runs in the foreground: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                it.remove();
                foreground.remove(e.getKey());
                e.getValue().destroy();
                print("[system] " + e.getKey() + " stopped");
                changed = true;
            }
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem log = logs.get(logsSeen);
            if (log.tag.matches("RockTun.*|rockd.*|FFI")) {
                print("[log] " + log.tag + ": " + log.msg + (log.throwable != null ? " (" + log.throwable + ")" : ""));
            }
        }
        String tun = ShadowTunBuilder.lastInterface;
        if (tun != null && !tun.equals(tunSeen)) {
            tunSeen = tun;
            print("[system] VPN interface up: " + tun);
        }
        List<Toast> toasts = system.getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            print("[toast] " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
        }
        notifications();
        List<ShadowContentResolver.NotifiedUri> changes = shadowOf(app.getContentResolver()).getNotifiedUris();
        for (; changesSeen < changes.size(); changesSeen++) {
            print("[system] content changed: " + changes.get(changesSeen).uri);
        }
        return changed;
    }

    /** The system's permission dialog, answered with allow or deny. */
    private static boolean isPermissionDialog(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction());
    }

    private void notifications() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(sbn.getId(), sbn.getNotification());
        }
        for (Map.Entry<Integer, Notification> e : now.entrySet()) {
            Notification n = e.getValue();
            if (notifications.get(e.getKey()) != n) {
                print("[system] notification " + e.getKey() + " on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Integer id : notifications.keySet()) {
            if (!now.containsKey(id)) {
                print("[system] notification " + id + " removed");
            }
        }
        notifications.clear();
        notifications.putAll(now);
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        String name = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, c);
            print("[system] " + name + " started");
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    /** The running service of that class name, or null. */
    public Service service(String name) {
        ServiceController<? extends Service> c = services.get(name);
        return c == null ? null : c.get();
    }

    // ---- commands ----

    /** One line of input: a Dart call, or the system's or the user's part (see HELP). */
    public void command(String line) throws IOException {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "answer":
                answer(rest.equals("ok"));
                break;
            case "allow":
            case "deny":
                permissions(w[0].equals("allow"), rest);
                break;
            case "grant":
                grant(rest);
                break;
            case "pref":
                String[] pref = rest.split("\\s+");
                app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter." + pref[0], Boolean.parseBoolean(pref[1])).commit();
                break;
            case "peers":
                Files.write(new File(AppStorage.INSTANCE.storageDir(app), "peers.json").toPath(), rest.getBytes(StandardCharsets.UTF_8));
                break;
            case "share":
                share(rest);
                break;
            case "dialog":
                printDialog();
                break;
            case "tap":
                tap(rest);
                break;
            case "id":
                typeId(rest);
                break;
            case "files":
                files(rest);
                break;
            case "rocktun":
                rocktun(rest);
                break;
            case "revoke":
                revoke();
                break;
            case "close":
                main.pause().stop().destroy();
                print("[system] MainActivity closed");
                break;
            case "help":
                print(HELP);
                break;
            default:
                if (w[0].contains("/") && rest.length() > 0) {
                    call(line);
                } else {
                    print("? " + line + "  (help lists the commands)");
                }
        }
        pump();
    }

    private void answer(boolean ok) {
        if (dialog == null) {
            print("? no dialog is open");
            return;
        }
        ShadowActivity.IntentForResult d = dialog;
        dialog = null;
        if (ok && vpnDialog.equals(d.intent.getComponent())) {
            ShadowVpnService.setPrepareResult(null);
        }
        // Approval hands back a blank Intent as the result data. On a device, the screen-capture
        // consent returns an Intent that carries the projection grant, which getMediaProjection
        // needs.
        shadowOf(main.get()).receiveResult(d.intent, ok ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, ok ? new Intent() : null);
    }

    private void permissions(boolean allow, String only) {
        ShadowActivity.IntentForResult asked = permissionDialog;
        permissionDialog = null;
        if (asked == null) {
            print("? no permission dialog is open");
            return;
        }
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // The system dialog lets the user answer each permission. Here, allow with names
            // grants only the permissions whose short name, without the android.permission.
            // prefix, appears in the typed text. Allow with no names grants them all, and deny
            // refuses them all.
            boolean granted = allow && (only.isEmpty() || only.contains(names[i].replace("android.permission.", "")));
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(app).grantPermissions(names[i]);
            }
        }
        shadowOf(main.get()).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void grant(String what) {
        if (what.equals("overlay")) {
            ShadowSettings.setCanDrawOverlays(true);
        } else if (what.equals("a11y")) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    new ComponentName(app, TouchService.class).flattenToString());
        } else {
            shadowOf(app).grantPermissions(what.contains(".") ? what : "android.permission." + what);
        }
    }

    private void share(String what) throws IOException {
        String[] w = what.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        Intent intent;
        switch (w[0]) {
            case "text":
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg);
                break;
            case "image":
                String type = URLConnection.guessContentTypeFromName(arg);
                intent = new Intent(Intent.ACTION_SEND).setType(type != null ? type : "image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                break;
            case "files":
                ArrayList<Uri> uris = new ArrayList<>();
                for (String path : arg.split("\\s+")) {
                    uris.add(Uri.fromFile(new File(path)));
                }
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                break;
            case "nothing":
                intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                break;
            case "main":
                intent = new Intent(Intent.ACTION_MAIN);
                break;
            default:
                print("? share text|image|files|nothing|main");
                return;
        }
        share = Robolectric.buildActivity(ShareActivity.class, intent.setClass(app, ShareActivity.class)).setup();
        if (share.get().isFinishing()) {
            print("[system] ShareActivity closed at once");
            return;
        }
        // Reading the share and looking up the account's devices run on their own threads.
        waitUntil(() -> false, 300);
        printDialog();
    }

    /** The share dialog as the user sees it. */
    public void printDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) {
            print("[dialog] none");
            return;
        }
        ShadowAlertDialog shadow = Shadow.extract(d);
        print("[dialog] " + shadow.getTitle());
        dump(shadow.getView());
    }

    private void dump(View v) {
        if (v instanceof EditText) {
            print("  [" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
        } else if (v instanceof TextView) {
            print("  " + ((TextView) v).getText());
        } else if (v != null && v.isClickable()) {
            print("  > " + String.join(" | ", texts(v)));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the first row of the share dialog that shows text. */
    public void tap(String text) {
        View row = inDialog(v -> v.isClickable() && String.join(" ", texts(v)).contains(text));
        if (row == null) {
            print("? no row shows " + text);
            return;
        }
        row.performClick();
    }

    /** Types into the ID dialog and presses its send button. */
    public void typeId(String digits) {
        EditText field = (EditText) inDialog(v -> v instanceof EditText);
        if (field == null) {
            print("? the ID dialog is not open (tap 填 ID…)");
            return;
        }
        field.setText(digits);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The first view of the latest dialog that matches. */
    private static View inDialog(Predicate<View> match) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : find(((ShadowAlertDialog) Shadow.extract(d)).getView(), match);
    }

    private static View find(View v, Predicate<View> match) {
        if (v != null && match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The Files app browsing RemoteDocs: its roots, a folder's entries, or a file's bytes. */
    private void files(String documentId) throws IOException {
        String authority = "io.dalvotia.rockd.docs";
        ContentResolver cr = app.getContentResolver();
        if (documentId.isEmpty()) {
            try (Cursor c = cr.query(DocumentsContract.buildRootsUri(authority), null, (android.os.Bundle) null, null)) {
                while (c.moveToNext()) {
                    print("  root " + c.getString(c.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_TITLE)) + ": "
                            + c.getString(c.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
                }
            }
            return;
        }
        Uri doc = DocumentsContract.buildDocumentUri(authority, documentId);
        String mime;
        try (Cursor c = cr.query(doc, null, (android.os.Bundle) null, null)) {
            mime = c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)) : null;
        }
        if (mime == null) {
            print("  no such document");
        } else if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
            try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUri(authority, documentId), null, (android.os.Bundle) null, null)) {
                while (c.moveToNext()) {
                    print("  " + c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) + "  "
                            + c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)) + "  "
                            + c.getLong(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE)) + " bytes");
                }
            }
        } else {
            try (InputStream in = cr.openInputStream(doc)) {
                print("  " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private void rocktun(String args) {
        String[] w = args.split("\\s+");
        Intent intent = new Intent(app, RockTunVpnService.class);
        if (w[0].equals("stop")) {
            intent.setAction(RockTunVpnService.STOP_ACTION);
        } else {
            intent.putExtra("gateway", w.length > 1 ? w[1] : "").putExtra("key", w.length > 2 ? w[2] : "")
                    .putExtra("password", w.length > 3 ? w[3] : "");
        }
        app.startService(intent);
    }

    private void revoke() {
        // The prepare result is reset before the services are told, so a later VpnService.prepare
        // asks for consent again, as it would after a revocation on a device.
        ShadowVpnService.setPrepareResult(new Intent().setComponent(vpnDialog));
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            if (c.get() instanceof VpnService) {
                ((VpnService) c.get()).onRevoke();
            }
        }
    }

    /** Closes what still runs: the activities, then the services. */
    public void shutDown() {
        if (share != null && !share.get().isDestroyed()) {
            share.pause().stop().destroy();
        }
        if (!main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        pump();
    }

    public void print(String line) {
        lines.add(line);
        if (echo != null) {
            synchronized (echo) {
                echo.println(line);
            }
        }
    }
}
