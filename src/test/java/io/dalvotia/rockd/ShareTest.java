/*
 * Tests for the share flow through ShareActivity, driven by harness commands. "share" launches it
 * with text, an image, files or nothing. "dialog" prints the device picker built from the peers
 * JSON and, with rockd.account set, from the account's devices. "tap" and "id" choose the target.
 * Outcomes are read from printed toasts and from the files the send writes into the peer's folder:
 * clipboard and Download.
 */
package io.dalvotia.rockd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShareTest extends Harness {
    /**
     * LAPTOP is the peers-JSON entry whose id matches the folder that device("123456789", ...)
     * creates.
     */
    private static final String LAPTOP = "{\"id\":\"123456789\",\"name\":\"Laptop\"}";

    private File file(String dir, String name, String content) throws IOException {
        // Shared inputs live in a folder beside peers, never inside it, so they are not taken for
        // devices.
        File f = new File(new File(peers.getParentFile(), dir), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    /** Shares, waits for the read and the account lookup, and answers the dialog's lines. */
    private List<String> share(String what) throws IOException {
        run("share " + what);
        // This first waits for either pending content or a pending error. The second wait never
        // succeeds, so it is a fixed 200 ms pause for the account lookup, which the first wait
        // does not cover.
        host.waitUntil(() -> host.share.get().pending != null || host.share.get().pendingError != null, 3000);
        host.waitUntil(() -> false, 200);
        return output("dialog");
    }

    @Test
    public void textGoesToTheClipboardOfAPickedRecentDevice() throws IOException {
        File laptop = device("123456789", "Laptop");
        run("peers {\"recent\":[" + LAPTOP + "]}");
        share("text 你好 world");
        run("tap Laptop");
        assertTrue(printed("[toast] 放进了 Laptop 的剪贴板"));
        // The clipboard file holds the shared text as UTF-8, non-ASCII characters included.
        assertEquals("你好 world", read(new File(laptop, "clipboard")));
    }

    @Test
    public void anImageIsSentAsPng() throws IOException {
        File laptop = device("123456789", "Laptop");
        // Listing the device only as a favourite is enough for it to be offered.
        run("peers {\"favorites\":[" + LAPTOP + "]}");
        File jpeg = new File(peers.getParentFile(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // A real 4×3 JPEG, so that toPng can decode it.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        share("image " + jpeg);
        run("tap Laptop");
        assertTrue(printed("[toast] 图片放进了 Laptop 的剪贴板"));
        byte[] clip = Files.readAllBytes(new File(laptop, "clipboard").toPath());
        // A PNG begins with 0x89 followed by "PNG", so these bytes prove the JPEG was re-encoded
        // rather than passed through.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(clip, 4));
    }

    @Test
    public void anImageThatCannotBeConvertedIsSentAsAFile() throws IOException {
        File laptop = device("123456789", "Laptop");
        run("peers {\"recent\":[" + LAPTOP + "]}");
        // toPng throws on this file, so the share falls back to a file send: the bytes land in
        // Download and the clipboard gets the relative path ending in CRLF.
        share("image " + file("in", "broken.png", "not an image"));
        run("tap Laptop");
        assertTrue(printed("[toast] 1 个文件传到了 Laptop 的「下载」"));
        assertEquals("not an image", read(new File(laptop, "Download/broken.png")));
        assertEquals("Download/broken.png\r\n", read(new File(laptop, "clipboard")));
    }

    @Test
    public void filesLandInDownloadAndOnTheClipboardAndTheStagedCopiesGo() throws IOException {
        File laptop = device("123456789", "Laptop");
        run("peers {\"recent\":[" + LAPTOP + "]}");
        // Two files of one name are staged as a.txt and 1_a.txt.
        List<String> dialog = share("files " + file("x", "a.txt", "one") + " " + file("y", "a.txt", "two"));
        assertEquals("  2 个文件：a.txt、1_a.txt（传到对方「下载」，放进对方剪贴板）", dialog.get(1));
        run("tap Laptop");
        assertTrue(printed("[toast] 2 个文件传到了 Laptop 的「下载」"));
        assertEquals("one", read(new File(laptop, "Download/a.txt")));
        assertEquals("two", read(new File(laptop, "Download/1_a.txt")));
        assertEquals("Download/a.txt\r\nDownload/1_a.txt\r\n", read(new File(laptop, "clipboard")));
        // The staged copies sit in cacheDir/share and are removed after sending, but not before
        // the toast, hence the wait.
        assertTrue(host.waitUntil(() -> new File(host.app.getCacheDir(), "share").list().length == 0, 3000));
    }

    @Test
    public void theDialogListsRecentsFavouritesAndTheAccountsOtherDevices() throws IOException {
        // Setting rockd.account adds the account section.
        System.setProperty("rockd.account", "me");
        device("123456789", "Laptop");
        device("100000009", "");
        device("222333444", "Phone");
        StringBuilder recent = new StringBuilder(LAPTOP);
        for (int i = 1; i <= 9; i++) {
            recent.append(",{\"id\":\"10000000").append(i).append("\",\"name\":\"\"}");
        }
        // Recents past the eighth are not shown, so as a favourite or an account device they are.
        run("peers {\"recent\":[" + recent + "],\"favorites\":[" + LAPTOP + ",{\"id\":\"222333444\",\"name\":\"Phone\"},"
                + "{\"id\":\"100000008\",\"name\":\"Tablet\"}]}");
        // Traced: recents stop at eight entries (Laptop plus 100000001–007). A device already
        // listed is not repeated, so Laptop leaves favourites and only 100000009 stays under the
        // account. An empty name falls back to the id in groups of three. The online mark appears
        // for devices that have a folder.
        assertEquals(Arrays.asList("[dialog] 发到哪台设备", "  文字：hi（放进对方剪贴板）", "  最近",
                "  > Laptop | 123 456 789  ·  在线", "  > 100 000 001 | 100 000 001", "  > 100 000 002 | 100 000 002",
                "  > 100 000 003 | 100 000 003", "  > 100 000 004 | 100 000 004", "  > 100 000 005 | 100 000 005",
                "  > 100 000 006 | 100 000 006", "  > 100 000 007 | 100 000 007", "  收藏", "  > Phone | 222 333 444  ·  在线",
                "  > Tablet | 100 000 008", "  账号下的", "  > 100 000 009 | 100 000 009  ·  在线", "  别的设备", "  > 填 ID…"), share("text hi"));
    }

    @Test
    public void withoutAccountTheReasonShowsAndWithoutDevicesTheHint() throws IOException {
        // With no account and no known devices, the reason from accountError and a hint about
        // typing an ID replace the device lists.
        assertEquals(Arrays.asList("[dialog] 发到哪台设备", "  文字：hi（放进对方剪贴板）", "  账号下的", "  没登录账号，登录后这里列出账号下的设备",
                "  还没有连过的设备：在下面填对方的 ID", "  别的设备", "  > 填 ID…"), share("text hi"));
    }

    @Test
    public void theIdDialogSendsToTheTypedIdAndIgnoresAnEmptyOne() throws IOException {
        File phone = device("222333444", "Phone");
        share("text hi");
        run("tap 填 ID");
        run("id");
        // An empty ID sends nothing and leaves the activity open.
        assertFalse(host.share.get().isFinishing());
        run("tap 填 ID");
        // Spaces inside a typed ID are accepted, and the toast names the device as typed.
        run("id 222 333 444");
        assertTrue(printed("[toast] 放进了 222 333 444 的剪贴板"));
        assertEquals("hi", read(new File(phone, "clipboard")));
    }

    @Test
    public void aLaunchThatIsNotASendClosesAtOnce() throws IOException {
        run("share main");
        // Any launch that is not a send finishes immediately.
        assertTrue(host.share.get().isFinishing());
    }

    @Test
    public void aShareWithNothingInItEndsWithTheErrorNotice() throws IOException {
        device("123456789", "Laptop");
        run("peers {\"recent\":[" + LAPTOP + "]}");
        // An empty share shows its error in the status line, and tapping a device then shows that
        // error as a toast instead of sending.
        assertEquals("  读不了分享来的东西：没有能发的东西", share("nothing").get(1));
        run("tap Laptop");
        assertTrue(printed("[toast] 读不了分享来的东西：没有能发的东西"));
    }

    @Test
    public void sendingToADeviceThatIsNotOnlineEndsWithAnErrorNotice() throws IOException {
        // No device folder exists, so the Laptop is offline.
        run("peers {\"recent\":[" + LAPTOP + "]}");
        share("text hi");
        run("tap Laptop");
        assertTrue(printed("[toast] 没发出去：对方不在线"));
        share("files " + file("x", "a.txt", "one"));
        run("tap Laptop");
        // The file send fails through sendFiles' IllegalStateException, so its toast carries the
        // exception class, unlike the text failure.
        assertTrue(printed("[toast] 没发出去：java.lang.IllegalStateException: 对方不在线"));
    }

    @Test
    public void theStatusLineShortensLongTextAndLongFileLists() throws IOException {
        // Traced: the newline becomes a space, and the first 60 characters ("line one " plus 51 x)
        // are kept before the ellipsis.
        String text = "line one\n" + "x".repeat(60);
        run("share text " + text);
        // This waits only for pending, because the status is read straight from the activity
        // rather than through the dialog.
        host.waitUntil(() -> host.share.get().pending != null, 3000);
        assertEquals("文字：line one " + "x".repeat(51) + "…（放进对方剪贴板）", host.share.get().getStatusText());
        List<String> dialog = share("files " + file("f", "a", "") + " " + file("f", "b", "") + " " + file("f", "c", "") + " " + file("f", "d", ""));
        // With more than three files, the first three names are shown, followed by an ellipsis.
        assertEquals("  4 个文件：a、b、c…（传到对方「下载」，放进对方剪贴板）", dialog.get(1));
    }
}
