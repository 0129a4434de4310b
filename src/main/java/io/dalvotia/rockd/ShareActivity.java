/*
 * Receives content shared into the app through a send or send-multiple intent, copies it off the
 * UI thread, and lets the user pick a device to send it to. onCreate starts a reader thread
 * (readIntent) and then shows the picker built by showSendDialog. A second background thread fills
 * in the picker's account section later. The reader stores its result in pending or pendingError
 * and then releases readLatch. A pick goes through sendTo, whose thread waits on that latch,
 * finishes the activity and hands the content to sendPayload with the application context. Copied
 * files live in one cache folder per share, which the image and file send paths delete when they
 * are done.
 */
package io.dalvotia.rockd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import core.AppStorage;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * 「分享」进来的东西，发给另一站魔盒。
 *   · 文字：放进对方剪贴板
 *   · 图片：转成 PNG 发过去，放进对方剪贴板
 *   · 文件：原样传到对方「下载」，放进对方剪贴板
 * 先弹窗让人挑发给哪站。
 */
public final class ShareActivity extends Activity {

    /** 要发出去的东西（在子线程读，不卡界面；读完才真正发出去） */
    public abstract static class Content {
        /**
         * Both constructors do nothing; each subclass calls the marker form and passes null.
         */
        public Content(DefaultConstructorMarker marker) {
            this();
        }

        public Content() {
        }

        /**
         * Shared text, sent as it is. Equality and hash follow the text alone, so two instances
         * holding the same string compare equal.
         */
        public static final class TextContent extends Content {
            public final String text;

            public final String getText() {
                return this.text;
            }

            public TextContent(String text) {
                super((DefaultConstructorMarker) null);
                Intrinsics.checkNotNullParameter(text, "text");
                this.text = text;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof TextContent)) {
                    return false;
                }
                TextContent other = (TextContent) o;
                return Intrinsics.areEqual(this.text, other.text);
            }

            @Override
            public int hashCode() {
                return this.text.hashCode();
            }

            @Override
            public String toString() {
                return "Text(text=" + this.text + ")";
            }
        }

        /**
         * A single copied file judged to be an image. readIntent picks this kind only when exactly
         * one stream was shared and its type starts with image/.
         */
        public static final class ImageContent extends Content {
            public final File file;

            public final File getFile() {
                return this.file;
            }

            public ImageContent(File file) {
                super((DefaultConstructorMarker) null);
                Intrinsics.checkNotNullParameter(file, "file");
                this.file = file;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof ImageContent)) {
                    return false;
                }
                ImageContent other = (ImageContent) o;
                return Intrinsics.areEqual(this.file, other.file);
            }

            @Override
            public int hashCode() {
                return this.file.hashCode();
            }

            @Override
            public String toString() {
                return "Image(file=" + this.file + ")";
            }
        }

        /**
         * Every copied file from one share, in the order the streams came in. They all sit in the
         * same cache folder, which sendFiles finds through the first file's parent.
         */
        public static final class FilesContent extends Content {
            public final List files;

            public final List getFiles() {
                return this.files;
            }

            public FilesContent(List files) {
                super((DefaultConstructorMarker) null);
                Intrinsics.checkNotNullParameter(files, "files");
                this.files = files;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof FilesContent)) {
                    return false;
                }
                FilesContent other = (FilesContent) o;
                return Intrinsics.areEqual(this.files, other.files);
            }

            @Override
            public int hashCode() {
                return this.files.hashCode();
            }

            @Override
            public String toString() {
                return "Files(files=" + this.files + ")";
            }
        }
    }

    /**
     * Maps a File to its plain name and serves as the transform for joinToString in getStatusText.
     * It keeps no state, so the one shared INSTANCE serves every call.
     */
    public static final class FileNameMapper extends Lambda implements Function1 {
        public static final FileNameMapper INSTANCE = new FileNameMapper();

        public final CharSequence nameOf(File it) {
            Intrinsics.checkNotNullParameter(it, "it");
            String name = it.getName();
            Intrinsics.checkNotNullExpressionValue(name, "it.name");
            return name;
        }

        @Override
        public Object invoke(Object p1) {
            return nameOf((File) p1);
        }

        public FileNameMapper() {
            super(1);
        }
    }

    /**
     * Click action for the enter-ID row. As an inner class it holds the activity and opens the ID
     * dialog through showIdDialog.
     */
    private final class OpenIdDialogAction extends Lambda implements Function0 {
        OpenIdDialogAction() {
            super(0);
        }

        public final void run() {
            ShareActivity.access$showIdDialog(ShareActivity.this);
        }

        @Override
        public Object invoke() {
            run();
            return Unit.INSTANCE;
        }
    }

    /**
     * Click action bound to one device row. It captures the device when the row is built, so each
     * row sends to its own target through sendTo.
     */
    private final class SendToDeviceAction extends Lambda implements Function0 {
        private final Device device;

        SendToDeviceAction(Device device) {
            super(0);
            this.device = device;
        }

        public final void run() {
            ShareActivity.access$sendTo(ShareActivity.this, this.device);
        }

        @Override
        public Object invoke() {
            run();
            return Unit.INSTANCE;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public static final Companion Companion = new Companion(null);

    /**
     * Result of readIntent. It is written on the reader thread and read on the UI and sender
     * threads, hence volatile. It stays null until reading succeeds.
     */
    public volatile Content pending;
    /**
     * Message shown instead of a preview when reading fails. getStatusText checks it before
     * pending, and sendWhenRead shows it when pending is null.
     */
    public volatile String pendingError;
    /** 读完分享来的东西后放行 */
    public final CountDownLatch readLatch = new CountDownLatch(1);
    /**
     * Status line at the top of the picker; refreshStatus checks it for null before updating.
     */
    public TextView statusView;
    /**
     * Set by the first pick, so later taps on other rows or in the ID dialog send nothing more.
     */
    public boolean sendStarted;
    /**
     * The picker dialog, kept so that sendTo and onDestroy can dismiss it.
     */
    public AlertDialog dialog;
    public LinearLayout accountBox;
    /**
     * Dialog-themed wrapper built on first use. Every view in the picker and the ID dialog is
     * created from it, so they share the dialogs' light or dark theme.
     */
    public final Lazy themedContext = LazyKt.lazy(new ThemedContextProvider());

    /**
     * Static forwarders through which the inner action and provider classes call back into the
     * activity.
     */
    public static final void access$showIdDialog(ShareActivity activity) {
        activity.showIdDialog();
    }

    public static final int access$getDialogThemeRes(ShareActivity activity) {
        return activity.getDialogThemeRes();
    }

    public static final void access$sendTo(ShareActivity activity, Device device) {
        activity.sendTo(device);
    }

    /**
     * Runs on the thread started by showSendDialog. It asks ShareHelper for an account error
     * first. Only when there is none does it fetch the online ids and the account device list;
     * otherwise it uses an empty online set and a pair of a null list and the error. Any throwable
     * turns all three into the exception's text, so the UI step gets a value in every case. The
     * views are then updated through runOnUiThread, because this thread does not touch them.
     */
    public static final void lookUpAccountDevices(final ShareActivity activity, final LinearLayout box, final List recent, final List favorites, final LinearLayout acc) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(box, "$box");
        Intrinsics.checkNotNullParameter(recent, "$recent");
        Intrinsics.checkNotNullParameter(favorites, "$fav");
        Intrinsics.checkNotNullParameter(acc, "$acc");
        Triple result;
        try {
            ShareHelper shareHelper = ShareHelper.INSTANCE;
            String error = shareHelper.accountError(activity);
            // The third element is a pair of a device list and a reason string. On an account
            // error the list is null and the reason is the error itself.
            result = new Triple(error, error == null ? shareHelper.onlineDeviceIds() : SetsKt.emptySet(), error == null ? shareHelper.accountDevices() : TuplesKt.to(null, error));
        } catch (Throwable e) {
            Log.w("rockd-share", "拿设备列表：" + e);
            result = new Triple(String.valueOf(e), SetsKt.emptySet(), TuplesKt.to(null, String.valueOf(e)));
        }
        final String error = (String) result.getFirst();
        final Set online = (Set) result.getSecond();
        Pair pair = (Pair) result.getThird();
        final List accountDevices = (List) pair.getFirst();
        final String why = (String) pair.getSecond();
        // The results are read into finals first, so the posted runnable carries them to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ShareActivity.showAccountDevices(activity, box, online, recent, favorites, accountDevices, acc, error, why);
            }
        });
    }

    /**
     * Cancel button: finishing the activity ends the share without sending.
     */
    public static final void onCancelClick(ShareActivity this$0, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * Back or a tap outside cancels the dialog, which is handled like the cancel button. A plain
     * dismiss, as sendTo does, does not arrive here, so a pick does not finish the activity early.
     */
    public static final void onDialogCancel(ShareActivity this$0, DialogInterface dialogInterface) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * Fills the account section once the background lookup returns. The activity may be finishing
     * by then; in that case nothing is added.
     */
    public static final void showAccountDevices(ShareActivity this$0, LinearLayout box, Set online, List recent, List favorites, List accountDevices, LinearLayout acc, String error, String why) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(box, "$box");
        Intrinsics.checkNotNullParameter(online, "$online");
        Intrinsics.checkNotNullParameter(recent, "$recent");
        Intrinsics.checkNotNullParameter(favorites, "$fav");
        Intrinsics.checkNotNullParameter(acc, "$acc");
        Intrinsics.checkNotNullParameter(why, "$why");
        if (this$0.isFinishing()) {
            return;
        }
        // Marks the recent and favorite rows that are already built. This runs while acc is still
        // empty, so the rows added below are not marked twice; those already carry the online mark
        // from createDeviceRow.
        this$0.markOnlineDevices(box, online);
        // Ids already listed as recent or favorite are collected, so the account list adds only
        // devices not yet shown. Example: recent A, favorite C and account A, B, C give one
        // account row, B.
        Iterable shown = CollectionsKt.plus((Collection) recent, (Iterable) favorites);
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(shown, 10));
        for (Object obj : shown) {
            collection.add(((Device) obj).getId());
        }
        Set shownIds = CollectionsKt.toSet(collection);
        List others;
        // A null list means the lookup failed or reported an account error; then there are no
        // extra rows.
        if (accountDevices != null) {
            others = new ArrayList();
            for (Object obj : accountDevices) {
                if (!shownIds.contains(((Device) obj).getId())) {
                    others.add(obj);
                }
            }
        } else {
            others = CollectionsKt.emptyList();
        }
        if (!others.isEmpty()) {
            acc.addView(this$0.createSectionHeader("账号下的"));
            Iterator it2 = others.iterator();
            while (it2.hasNext()) {
                acc.addView(this$0.createDeviceRow((Device) it2.next(), online));
            }
        } else if (accountDevices == null && error != null) {
            acc.addView(this$0.createSectionHeader("账号下的"));
            TextView textView = new TextView(this$0.getThemedContext());
            textView.setText(why);
            textView.setAlpha(0.6f);
            textView.setPadding(this$0.dpToPx(4), this$0.dpToPx(6), this$0.dpToPx(4), this$0.dpToPx(6));
            acc.addView(textView);
        }
        // When all three sections are empty, the user is pointed to the ID entry below. This hint
        // is added even if the error text was just shown above it.
        if (recent.isEmpty() && favorites.isEmpty() && others.isEmpty()) {
            TextView textView2 = new TextView(this$0.getThemedContext());
            textView2.setText("还没有连过的设备：在下面填对方的 ID");
            textView2.setAlpha(0.6f);
            textView2.setPadding(this$0.dpToPx(4), this$0.dpToPx(10), this$0.dpToPx(4), this$0.dpToPx(4));
            acc.addView(textView2);
        }
    }

    /**
     * Positive button of the ID dialog. Spaces are stripped, so "123 456 789" becomes "123456789".
     * An empty entry does nothing and leaves the picker open. The device is built with an empty
     * name.
     */
    public static final void onIdEntered(EditText e, ShareActivity this$0, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(e, "$e");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        String id = StringsKt.replace(e.getText().toString(), " ", "", false);
        if (id.length() > 0) {
            this$0.sendTo(new Device(id, ""));
        }
    }

    /**
     * Builds one clickable row: a title, plus a dimmed subtitle only when sub is non-empty.
     * markOnlineDevices relies on this layout, reading the subtitle as the row's second child.
     */
    public final View createRow(String title, String sub, final Function0 onClick) {
        LinearLayout linearLayout = new LinearLayout(getThemedContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(4), dpToPx(10), dpToPx(4), dpToPx(10));
        // The theme's selectable background gives the pressed feedback. The TypedArray is recycled
        // once the drawable has been read.
        TypedArray attrs = getThemedContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Intrinsics.checkNotNullExpressionValue(attrs, "ui.obtainStyledAttribute…electableItemBackground))");
        linearLayout.setBackground(attrs.getDrawable(0));
        attrs.recycle();
        linearLayout.setClickable(true);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ShareActivity.onRowClick(onClick, view);
            }
        });
        TextView textView = new TextView(getThemedContext());
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        linearLayout.addView(textView);
        if (sub.length() > 0) {
            TextView textView2 = new TextView(getThemedContext());
            textView2.setText(sub);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            textView2.setAlpha(0.6f);
            linearLayout.addView(textView2);
        }
        return linearLayout;
    }

    /**
     * Forwards a row click to the action given to createRow; the clicked view is not used.
     */
    public static final void onRowClick(Function0 onClick, View it) {
        Intrinsics.checkNotNullParameter(onClick, "$onClick");
        onClick.invoke();
    }

    /**
     * Outer guard for the sender thread. sendPayload already catches Exception, so this catches
     * what remains, such as Errors, then logs it and shows a failure notice.
     */
    public final void sendSafely(Context app, Device p, Content content) {
        try {
            sendPayload(app, p, content);
        } catch (Throwable e) {
            Log.e("rockd-share", "发给 " + p.getId(), e);
            ShareHelper.INSTANCE.showNotice(app, "没发出去：" + e, true);
        }
    }

    /**
     * Sends the copied files, then deletes their folder in finally, so the copies go whether the
     * send succeeds or throws. The folder is found as the parent of the first file, and an empty
     * list deletes nothing. All the files share that folder because readIntent copies them into
     * one directory.
     */
    public final void sendFiles(Context app, Device p, List list) {
        try {
            ShareHelper.INSTANCE.sendFiles(app, p, list);
        } finally {
            File first = (File) CollectionsKt.firstOrNull(list);
            if (first != null) {
                File parentFile = first.getParentFile();
                if (parentFile != null) {
                    FilesKt.deleteRecursively(parentFile);
                }
            }
        }
    }

    /**
     * Dispatches on the kind of content. Text is sent directly, and a notice reports success when
     * the returned error is null. An image is converted to PNG and sent; if conversion or sending
     * throws, it is sent again as a one-file FilesContent, so the file still reaches the other
     * side. Any other exception is logged and shown as a failure notice.
     */
    public final void sendPayload(Context app, Device p, Content content) {
        try {
            if (content instanceof Content.TextContent) {
                String text = ((Content.TextContent) content).getText();
                ShareHelper shareHelper = ShareHelper.INSTANCE;
                String error = shareHelper.sendText(app, p, text);
                shareHelper.showNotice(app, error == null ? "放进了 " + p.getLabel() + " 的剪贴板" : "没发出去：" + error, error != null);
                return;
            }
            if (content instanceof Content.ImageContent) {
                File file = ((Content.ImageContent) content).getFile();
                ShareHelper shareHelper2;
                String error;
                try {
                    shareHelper2 = ShareHelper.INSTANCE;
                    error = shareHelper2.sendImage(app, p, shareHelper2.toPng(file));
                } catch (Exception e) {
                    Log.w("rockd-share", "图片转 PNG：" + e);
                    // The fallback path cleans up through sendFiles, so this returns before the
                    // image branch's own delete.
                    sendPayload(app, p, new Content.FilesContent(CollectionsKt.listOf(file)));
                    return;
                }
                shareHelper2.showNotice(app, error == null ? "图片放进了 " + p.getLabel() + " 的剪贴板" : "没发出去：" + error, error != null);
                // Reached after a returned result, success or error; the copied image's folder is
                // removed here.
                File parentFile = file.getParentFile();
                if (parentFile != null) {
                    FilesKt.deleteRecursively(parentFile);
                }
                return;
            }
            if (content instanceof Content.FilesContent) {
                sendFiles(app, p, ((Content.FilesContent) content).getFiles());
            }
        } catch (Exception e2) {
            Log.e("rockd-share", "发给 " + p.getId(), e2);
            ShareHelper.INSTANCE.showNotice(app, "没发出去：" + e2, true);
        }
    }

    /**
     * Builds and shows the picker inside a scroll view. It holds a status line, the recent and
     * favorite rows, a placeholder for account devices and the ID entry row. The account lookup
     * starts only after the dialog is shown, on its own thread, and fills the placeholder later.
     */
    public final void showSendDialog() {
        final LinearLayout linearLayout = new LinearLayout(getThemedContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dpToPx(20), dpToPx(4), dpToPx(20), dpToPx(8));
        TextView textView = new TextView(getThemedContext());
        textView.setText(getStatusText());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        textView.setAlpha(0.8f);
        this.statusView = textView;
        linearLayout.addView(textView);
        ShareHelper shareHelper = ShareHelper.INSTANCE;
        // Only the first eight recent devices are shown, and only those count as listed below.
        final List recent = CollectionsKt.take(shareHelper.recentDevices(this), 8);
        Iterable favorites = shareHelper.favoriteDevices(this);
        // Favorites whose id already appears among the shown recent devices are dropped. Example:
        // recent A, B and favorites B, C leave only C in the favorites section.
        Collection arrayList = new ArrayList();
        for (Object obj : favorites) {
            Device device = (Device) obj;
            // An empty recent list skips the search and keeps every favorite.
            if (!(recent instanceof Collection) || !recent.isEmpty()) {
                Iterator it = recent.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        arrayList.add(obj);
                        break;
                    }
                    if (Intrinsics.areEqual(((Device) it.next()).getId(), device.getId())) {
                        break;
                    }
                }
            } else {
                arrayList.add(obj);
            }
        }
        final List list = (List) arrayList;
        if (!recent.isEmpty()) {
            linearLayout.addView(createSectionHeader("最近"));
            Iterator it2 = recent.iterator();
            while (it2.hasNext()) {
                // Rows start without online marks; markOnlineDevices adds them once the lookup
                // returns.
                linearLayout.addView(createDeviceRow((Device) it2.next(), SetsKt.emptySet()));
            }
        }
        if (!list.isEmpty()) {
            linearLayout.addView(createSectionHeader("收藏"));
            Iterator it3 = list.iterator();
            while (it3.hasNext()) {
                linearLayout.addView(createDeviceRow((Device) it3.next(), SetsKt.emptySet()));
            }
        }
        // Empty box placed before the other-devices section, so account rows appear at that spot
        // when they arrive.
        final LinearLayout linearLayout2 = new LinearLayout(getThemedContext());
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        this.accountBox = linearLayout2;
        linearLayout.addView(linearLayout2);
        linearLayout.addView(createSectionHeader("别的设备"));
        linearLayout.addView(createRow("填 ID…", "", new OpenIdDialogAction()));
        ScrollView scrollView = new ScrollView(getThemedContext());
        scrollView.addView(linearLayout);
        this.dialog = new AlertDialog.Builder(this, getDialogThemeRes()).setTitle("发到哪台设备").setView(scrollView).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ShareActivity.onCancelClick(ShareActivity.this, dialogInterface, i);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                ShareActivity.onDialogCancel(ShareActivity.this, dialogInterface);
            }
        }).show();
        // recent and list are passed along so the lookup can skip devices already shown.
        Thread thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                ShareActivity.lookUpAccountDevices(ShareActivity.this, linearLayout, recent, list, linearLayout2);
            }
        });
        thread.start();
    }

    /**
     * Entry point of the reader thread started in onCreate.
     */
    public static final void handleIntent(ShareActivity this$0, Intent intent) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullExpressionValue(intent, "i");
        this$0.readIntent(intent);
    }

    /**
     * Reads the shared content on a background thread. Streams take priority: if any URI is
     * present, text is ignored. Text is used only when there are no URIs and it is non-empty. With
     * neither, an exception is raised and turned into pendingError. In every outcome, finally
     * releases readLatch and posts a status refresh, so a failed read still releases a waiting
     * sender.
     */
    public final void readIntent(Intent intent) {
        File file = null;
        try {
            List uris = extractUris(intent);
            CharSequence extraText = intent.getCharSequenceExtra("android.intent.extra.TEXT");
            String string = extraText != null ? extraText.toString() : null;
            if (!uris.isEmpty() || string == null || string.length() == 0) {
                if (!(!uris.isEmpty())) {
                    throw new IllegalArgumentException("没有能发的东西");
                }
                // Each share gets its own folder under the cache, named by the current time in
                // milliseconds. Files from one share stay together and can be deleted as a unit.
                file = new File(getCacheDir(), "share/" + System.currentTimeMillis());
                file.mkdirs();
                Iterable iterable = uris;
                Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                int index = 0;
                for (Object obj : iterable) {
                    int next = index + 1;
                    // Guards the running index against wrapping past the int range.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    // The index feeds copyUriToFile's fallback name and its collision prefix.
                    arrayList.add(copyUriToFile((Uri) obj, file, index));
                    index = next;
                }
                List list = (List) arrayList;
                boolean isImage = list.size() == 1;
                if (isImage) {
                    String type = intent.getType();
                    if (!StringsKt.startsWith(type == null ? "" : type, "image/", false)) {
                        String type2 = getContentResolver().getType((Uri) uris.get(0));
                        isImage = StringsKt.startsWith(type2 == null ? "" : type2, "image/", false);
                    }
                }
                this.pending = isImage ? new Content.ImageContent((File) list.get(0)) : new Content.FilesContent(list);
                return;
            }
            // Text case: there are no URIs and the string is non-empty.
            this.pending = new Content.TextContent(string);
        } catch (Exception e) {
            Log.w("rockd-share", "读分享的东西：" + e);
            // The exception's message is preferred; an exception without one is shown by its own
            // string form.
            this.pendingError = "读不了分享来的东西：" + (e.getMessage() == null ? e : e.getMessage());
            // Nothing is sent after a failed read, so the copies made before it go.
            if (file != null) {
                FilesKt.deleteRecursively(file);
            }
        } finally {
            // Released before the UI refresh is posted. The sender waiting in sendWhenRead may go
            // on as soon as this returns.
            this.readLatch.countDown();
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ShareActivity.onIntentRead(ShareActivity.this);
                }
            });
        }
    }

    public static final void onIntentRead(ShareActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.refreshStatus();
    }

    /**
     * Chooses the status line: the read error if there is one, a waiting message while nothing has
     * been read, otherwise a preview by kind. Text is flattened to one line and cut at 60
     * characters plus an ellipsis, so a 100-character text shows its first 60. Files show the
     * count and the first three names joined by "、", with an ellipsis when there are more. Five
     * files a to e give "5 个文件：a、b、c…" followed by the destination note.
     */
    public final String getStatusText() {
        String str2 = this.pendingError;
        if (str2 != null) {
            return str2;
        }
        Content content = this.pending;
        if (content == null) {
            return "正在读要发的东西…";
        }
        if (content instanceof Content.TextContent) {
            String preview = StringsKt.replace(((Content.TextContent) content).getText(), '\n', ' ', false);
            if (preview.length() > 60) {
                preview = StringsKt.take(preview, 60) + "…";
            }
            return "文字：" + preview + "（放进对方剪贴板）";
        }
        if (content instanceof Content.ImageContent) {
            return "图片：" + ((Content.ImageContent) content).getFile().getName() + "（放进对方剪贴板）";
        }
        if (!(content instanceof Content.FilesContent)) {
            throw new NoWhenBranchMatchedException();
        }
        Content.FilesContent filesContent = (Content.FilesContent) content;
        return filesContent.getFiles().size() + " 个文件：" + CollectionsKt.joinToString(CollectionsKt.take(filesContent.getFiles(), 3), "、", "", "", -1, "...", FileNameMapper.INSTANCE) + (filesContent.getFiles().size() > 3 ? "…" : "") + "（传到对方「下载」，放进对方剪贴板）";
    }

    /**
     * Called on the UI thread after reading ends. It does nothing if the picker's status view does
     * not exist yet.
     */
    public final void refreshStatus() {
        TextView textView = this.statusView;
        if (textView != null) {
            textView.setText(getStatusText());
        }
    }

    /**
     * SEND_MULTIPLE reads a URI list and treats a missing extra as empty. SEND reads one stream
     * extra and keeps it only if it is a Uri, giving a list of zero or one.
     */
    public final List extractUris(Intent input) {
        List uris;
        if (Intrinsics.areEqual(input.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            uris = input.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (uris == null) {
                uris = CollectionsKt.emptyList();
            }
        } else {
            Parcelable parcelableExtra = input.getParcelableExtra("android.intent.extra.STREAM");
            uris = CollectionsKt.listOfNotNull(parcelableExtra instanceof Uri ? (Uri) parcelableExtra : null);
        }
        return uris;
    }

    /**
     * Secondary dialog for sending to a device by typed ID. The field takes digits only. The
     * positive button passes the text to onIdEntered, and cancel just closes this dialog, leaving
     * the picker open.
     */
    public final void showIdDialog() {
        final EditText editText = new EditText(getThemedContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint("对方的 ID（9 位数）");
        editText.setGravity(Gravity.CENTER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogThemeRes()).setTitle("发到哪个 ID");
        LinearLayout layout = new LinearLayout(getThemedContext());
        layout.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0);
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(layout).setPositiveButton("发", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ShareActivity.onIdEntered(editText, ShareActivity.this, dialogInterface, i);
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Copies one shared stream into dir and returns the new file. The name comes from the
     * provider's display name, then the URI's last path segment, then "shared_<seq>". Slashes
     * become underscores. A name already taken gets the index as a prefix: a second "a.jpg" at seq
     * 1 becomes "1_a.jpg". A stream that cannot be opened throws, which fails the whole read.
     */
    public final File copyUriToFile(Uri uri, File dir, int seq) throws FileNotFoundException {
        Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        String name = null;
        if (cursor != null) {
            try {
                // An empty cursor leaves name null. The cursor is closed whether or not reading it
                // throws.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                } else {
                    name = null;
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
        }
        if (name == null) {
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                name = lastPathSegment;
            } else {
                name = "shared_" + seq;
            }
        }
        String safeName = StringsKt.replace(name, '/', '_', false);
        if (safeName.length() == 0) {
            safeName = "shared_" + seq;
        }
        File file = new File(dir, safeName);
        if (file.exists()) {
            file = new File(dir, seq + "_" + safeName);
        }
        InputStream inputStream = getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IllegalArgumentException("打不开 " + uri);
        }
        // Both streams are closed on success and on failure, output before input, and any copy
        // error is rethrown to readIntent.
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
            } catch (Throwable th2) {
                CloseableKt.closeFinally(outputStream, th2);
                throw th2;
            }
            CloseableKt.closeFinally(outputStream, null);
        } catch (Throwable th4) {
            CloseableKt.closeFinally(inputStream, th4);
            throw th4;
        }
        CloseableKt.closeFinally(inputStream, null);
        return file;
    }

    /**
     * Converts density-independent pixels to pixels for the current screen, truncating the result.
     * 20 dp at density 2.0 gives 40 px; 5 dp at density 1.5 gives 7.
     */
    public final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Dark alert theme in night mode, light otherwise. Both the dialogs and themedContext use it,
     * so text colors match the dialog background.
     */
    public final int getDialogThemeRes() {
        return isNightMode() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /**
     * True when the night bits of uiMode say night.
     */
    public final boolean isNightMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The theme is fixed on the first call; a later night-mode change is not picked up while this
     * instance lives.
     */
    public final Context getThemedContext() {
        return (Context) this.themedContext.getValue();
    }

    /**
     * Lazy initializer for themedContext; it wraps the activity in the dialog theme.
     */
    private final class ThemedContextProvider extends Lambda implements Function0 {

        ThemedContextProvider() {
            super(0);
        }

        @Override
        public final ContextThemeWrapper invoke() {
            ShareActivity shareActivity = ShareActivity.this;
            return new ContextThemeWrapper(shareActivity, ShareActivity.access$getDialogThemeRes(shareActivity));
        }
    }

    /**
     * A bold, dimmed title that starts a section of rows.
     */
    public final TextView createSectionHeader(String title) {
        TextView textView = new TextView(getThemedContext());
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setAlpha(0.7f);
        textView.setPadding(dpToPx(4), dpToPx(14), dpToPx(4), dpToPx(4));
        return textView;
    }

    /**
     * Appends the online mark to rows already in box. Only LinearLayout children whose second
     * child is a TextView are touched, which matches createRow rows with a subtitle. Headers, the
     * status line, the one-line ID row and the still-empty account box are passed over. The
     * subtitle, with spaces removed, is looked up in reach.
     */
    public final void markOnlineDevices(LinearLayout box, Set reach) {
        int childCount = box.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = box.getChildAt(i);
            LinearLayout linearLayout = childAt instanceof LinearLayout ? (LinearLayout) childAt : null;
            if (linearLayout != null) {
                View childAt2 = linearLayout.getChildAt(1);
                TextView textView = childAt2 instanceof TextView ? (TextView) childAt2 : null;
                if (textView != null) {
                    boolean online = false;
                    if (reach.contains(StringsKt.replace(textView.getText().toString(), " ", "", false))) {
                        online = true;
                    }
                    if (online) {
                        textView.setText(((Object) textView.getText()) + "  ·  在线");
                    }
                }
            }
        }
    }

    /**
     * The title is the device name, or the formatted id when the name is empty. The subtitle is
     * always the formatted id, marked online when reach holds the raw id. Clicking the row sends
     * to this device.
     */
    public final View createDeviceRow(final Device p, Set reach) {
        String name = p.getName();
        return createRow(name.length() == 0 ? Device.Companion.formatId(p.getId()) : name, Device.Companion.formatId(p.getId()) + (reach.contains(p.getId()) ? "  ·  在线" : ""), new SendToDeviceAction(p));
    }

    /**
     * Handles a pick from any row or from the ID dialog; only the first call does anything. The
     * dialog is dismissed, and the send runs on a new thread with the application context, which
     * stays valid after the activity finishes. If reading is still in progress, a notice tells the
     * user the send will follow.
     */
    public final void sendTo(final Device p) {
        if (!this.sendStarted) {
            this.sendStarted = true;
            AlertDialog alertDialog = this.dialog;
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            final Context applicationContext = getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    ShareActivity.sendWhenRead(ShareActivity.this, applicationContext, p);
                }
            }).start();
            // A count above zero means readIntent has not finished yet.
            if (this.readLatch.getCount() > 0) {
                ShareHelper shareHelper = ShareHelper.INSTANCE;
                Intrinsics.checkNotNullExpressionValue(applicationContext, "app");
                shareHelper.showNotice(applicationContext, "正在读要发的东西，读完就发给 " + p.getLabel(), false);
            }
        }
    }

    /**
     * Body of the sender thread: it waits for readIntent to finish, posts finish() for the
     * activity, then sends. Because finish is posted before sending, the activity closes while the
     * send goes on in the background. With no content it shows the read error, or a default
     * message when there is none. Checked exceptions, such as an interrupt during await, are
     * rethrown unchanged through sneakyThrow.
     */
    public static final void sendWhenRead(final ShareActivity this$0, Context app, Device p) {
        try {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            Intrinsics.checkNotNullParameter(p, "$p");
            this$0.readLatch.await();
            this$0.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    ShareActivity.finishAfterRead(this$0);
                }
            });
            // Both fields were written before countDown, so await makes their values visible here.
            Content content = this$0.pending;
            String str = this$0.pendingError;
            if (content == null) {
                ShareHelper shareHelper = ShareHelper.INSTANCE;
                Intrinsics.checkNotNullExpressionValue(app, "app");
                shareHelper.showNotice(app, str == null ? "没有能发的东西" : str, true);
                return;
            }
            Intrinsics.checkNotNullExpressionValue(app, "app");
            this$0.sendSafely(app, p, content);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final void finishAfterRead(ShareActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.finish();
    }

    /**
     * Initializes AppStorage before anything else runs. Only send and send-multiple intents are
     * handled; any other launch, including one with no intent, finishes at once. Reading starts on
     * a background thread before the picker is built, so the user can choose a device while large
     * files are still copying.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStorage.INSTANCE.init(this);
        final Intent intent = getIntent();
        boolean isSend = Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND");
        boolean isSendMultiple = Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.SEND_MULTIPLE");
        if (!isSend && !isSendMultiple) {
            finish();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                ShareActivity.handleIntent(ShareActivity.this, intent);
            }
        }).start();
        showSendDialog();
    }

    /**
     * Dismisses the picker so its window does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /** 把受检异常原样抛出去，不用声明 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the throwable passes through unchanged at run time. The
        // declared return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
