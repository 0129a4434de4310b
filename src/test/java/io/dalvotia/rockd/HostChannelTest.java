/*
 * Tests for the rockd/host channel, each starting from the Harness's fresh app with no other
 * device and no account. ask sends one call and returns its JSON-encoded reply as text, while
 * host.call returns a Reply that stays open until a later harness command answers it. Side effects
 * are checked in two ways: through Robolectric shadows of the notification manager, the service
 * and the package manager, and through the lines the host prints when an activity is opened or a
 * permission is requested.
 */
package io.dalvotia.rockd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import host.Host;

public class HostChannelTest extends Harness {
    @Test
    public void deviceNameIsTheUserSetNameElseTheModel() {
        // Replies are JSON, so a string answer keeps its quotes; with no device_name setting, the
        // answer is the Robolectric model.
        assertEquals("\"robolectric\"", ask("rockd/host deviceName"));
        Settings.Global.putString(host.app.getContentResolver(), "device_name", "Kitchen tablet");
        assertEquals("\"Kitchen tablet\"", ask("rockd/host deviceName"));
        // A method the channel does not know gets the reply "not implemented" rather than an
        // exception.
        assertEquals("not implemented", ask("rockd/host nothingSuch"));
    }

    @Test
    public void dirIsTheStorageFolder() {
        // fromJson removes the JSON string encoding, leaving a plain path that must match
        // filesDir/rockd.
        File dir = new File((String) Host.fromJson(ask("rockd/host dir")));
        assertTrue(dir.isDirectory());
        assertEquals(new File(host.app.getFilesDir(), "rockd"), dir);
    }

    @Test
    public void startServiceRunsInTheForegroundWithItsNotification() {
        ask("rockd/host startService");
        // The shadow returns the notification given to startForeground, so its channel id proves
        // the service went to the foreground.
        Notification n = shadowOf(host.service("RockdService")).getLastForegroundNotification();
        assertEquals("rockd-service", n.getChannelId());
    }

    @Test
    public void askNotificationIsHeadsUpAndBringsMainActivityBack() {
        ask("rockd/host notifyAsk {\"title\":\"Laptop\",\"text\":\"想连本机\"}");
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The ask notification has id 2; the final assertNull shows that cancelAsk removes that
        // same id.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("Laptop", n.extras.getString(Notification.EXTRA_TITLE));
        // Importance is read from the notification's channel, because on current Android the
        // channel, not the notification, decides heads-up display.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals on getFlags requires SINGLE_TOP and no other flag, so adding any launch
        // flag breaks this test.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        ask("rockd/host cancelAsk");
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void extrasReportWhatReallyStands() throws IOException {
        // Each extra reports true only when its preference is on and its permission is granted.
        // Setting both prefs without the grants still gives all false. After the grants,
        // everything is true. Turning shot off then drops only shot, while shot_perm stays true.
        assertEquals("{\"shot\":false,\"shot_perm\":false,\"float\":false,\"overlay_perm\":false}", ask("rockd/host extrasApply"));
        run("pref shot true");
        run("pref float true");
        assertEquals("{\"shot\":false,\"shot_perm\":false,\"float\":false,\"overlay_perm\":false}", ask("rockd/host extrasApply"));
        run("grant overlay");
        run("grant READ_MEDIA_IMAGES");
        assertEquals("{\"shot\":true,\"shot_perm\":true,\"float\":true,\"overlay_perm\":true}", ask("rockd/host extrasApply"));
        run("pref shot false");
        assertEquals("{\"shot\":false,\"shot_perm\":true,\"float\":true,\"overlay_perm\":true}", ask("rockd/host extrasApply"));
    }

    @Test
    public void shotPermissionAsksWhenMissingAndAnswersTheUsersChoice() throws IOException {
        Host.Reply denied = host.call("rockd/host shotPermission");
        // With the permission missing, the call prints a request with code 9 and leaves the Reply
        // open until deny answers it.
        assertTrue(printed("asks for android.permission.READ_MEDIA_IMAGES (request 9)"));
        run("deny");
        assertEquals("false", denied.await());
        Host.Reply allowed = host.call("rockd/host shotPermission");
        run("allow");
        assertEquals("true", allowed.await());
        // Once the permission is granted, a new call answers true with no allow or deny command in
        // between.
        assertEquals("true", ask("rockd/host shotPermission"));
    }

    @Test
    public void accessibilityStateAndTheSettingsPagesOpen() throws IOException {
        assertEquals("false", ask("rockd/host a11y"));
        run("grant a11y");
        assertEquals("true", ask("rockd/host a11y"));
        ask("rockd/host openA11y");
        // Opened intents are printed in URI form; the overlay settings page carries this package
        // as its data.
        assertTrue(printed("opens #Intent;action=android.settings.ACCESSIBILITY_SETTINGS;"));
        ask("rockd/host openOverlaySettings");
        assertTrue(printed("opens package:io.dalvotia.rockd#Intent;action=android.settings.action.MANAGE_OVERLAY_PERMISSION;"));
    }

    @Test
    public void openUrlOpensItOrAnswersAnOpenError() {
        // A successful open replies JSON null, while a URL no activity handles replies with an
        // "error open" string that names the exception and the action.
        assertEquals("null", ask("rockd/host openUrl {\"url\":\"https://example.org\"}"));
        assertTrue(printed("opens https://example.org#Intent;"));
        assertEquals("error open: android.content.ActivityNotFoundException: android.intent.action.VIEW", ask("rockd/host openUrl {\"url\":\"nope\"}"));
    }

    private JSONObject probe(String peer, String path) throws JSONException {
        // The argument is built by concatenation, so peer and path must not contain quotes. The
        // reply is a JSON string holding a JSON object, hence the two decoding steps.
        return new JSONObject((String) Host.fromJson(ask("rockd/host docsProbe {\"peer\":\"" + peer + "\",\"path\":\"" + path + "\"}")));
    }

    @Test
    public void docsProbeSaysWhetherTheDeviceHoldsThatFolder() throws Exception {
        new File(device("123456789", "Laptop"), "Documents").mkdirs();
        JSONObject ok = probe("123456789", "/Documents");
        assertTrue(ok.getBoolean("ok"));
        assertEquals("Laptop", ok.getString("name"));
        // replace undoes the escaped slashes that JSONObject.toString writes. A missing path on a
        // known device and an unknown device give two different reasons.
        assertEquals("{\"ok\":false,\"why\":\"没有这个路径：/Music\"}", probe("123456789", "/Music").toString().replace("\\/", "/"));
        assertEquals("{\"ok\":false,\"why\":\"对方不在线\"}", probe("987654321", "/").toString());
    }

    @Test
    public void docsRootsShowTheDevicesFilesAndOpenInTheFilesApp() throws IOException {
        File docs = new File(device("123456789", "Laptop"), "Documents");
        docs.mkdirs();
        Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
        // The peers command stores the docs roots, and docsChanged then announces a change to the
        // provider's root URI.
        run("peers {\"docs\":[{\"id\":\"123456789\",\"name\":\"Laptop\",\"path\":\"/Documents\"}]}");
        ask("rockd/host docsChanged");
        assertTrue(printed("content changed: content://io.dalvotia.rockd.docs/root"));
        assertEquals("  root Laptop: 123456789:/Documents", output("files").get(0));
        assertEquals("  123456789:/Documents/a.txt  text/plain  5 bytes", output("files 123456789:/Documents").get(0));
        assertEquals("  hello", output("files 123456789:/Documents/a.txt").get(0));
        // A document id that climbs out of the root with .. resolves to no document, so files
        // outside the device's folder are unreachable.
        assertEquals("  no such document", output("files 123456789:/Documents/../../secret").get(0));
        assertEquals("true", ask("rockd/host docsOpen {\"id\":\"123456789\"}"));
        assertTrue(printed("opens content://io.dalvotia.rockd.docs/root/123456789#Intent;type=vnd.android.document/root;"));
        // Once the package manager has no Files activity, docsOpen answers false instead of
        // opening.
        shadowOf(host.app.getPackageManager()).removeActivity(ComponentName.unflattenFromString("com.android.documentsui/.FilesActivity"));
        assertEquals("false", ask("rockd/host docsOpen {\"id\":\"123456789\"}"));
    }
}
