package io.dalvotia

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.util.Log

import java.io.File
import java.io.FileOutputStream

/**
 * Handles incoming `SEND`/`SEND_MULTIPLE` intents.
 *
 * Shared text and a single shared image are encoded for the clipboard; other
 * `content://` streams are copied into the app's cache dir under their
 * original display names (a repeated name gets a number in front), and those local paths
 * are handed on for file transfer.
 */
object ShareHandler {
    sealed class ShareResult {
        data class ToFileTransfer(val paths: List<String>, val names: List<String>) : ShareResult()
        /**
         * The what field is a short label: the first 40 characters of shared text, or "image".
         */
        data class ToClipboard(val what: String, val clips: ByteArray) : ShareResult()
        data class Failed(val reason: String) : ShareResult()
    }

    private fun isImageUri(context: Context, uri: Uri, mimeType: String): Boolean {
        if (mimeType.startsWith("image/")) return true
        // The intent's declared type is checked first. The resolver's type covers a generic or
        // missing intent type.
        return context.contentResolver.getType(uri)?.startsWith("image/") == true
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                return cursor.getString(nameIndex)
            }
        }
        // Falls back to the URI's last path segment when the query returns nothing or has no
        // display-name column.
        return uri.lastPathSegment
    }

    private fun extractStreamUris(intent: Intent): List<Uri> {
        val uris = mutableListOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                if (list != null) uris.addAll(list)
            }
            else -> {
                // Any action other than SEND_MULTIPLE reads a single stream. An extra that is not
                // a Uri is dropped.
                val single = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                if (single != null) uris.add(single)
            }
        }
        return uris
    }

    /// Copy every incoming `content://` URI to the app's own cache dir, one
    /// per entry in [uris], preserving the original display name.
    private fun stageFiles(context: Context, uris: List<Uri>): ShareResult {
        val shareDir = File(context.cacheDir, "share").apply {
            // The share dir is wiped on every call, so files staged by an earlier share are
            // removed.
            deleteRecursively()
            mkdirs()
        }
        val paths = mutableListOf<String>()
        val names = mutableListOf<String>()
        for (uri in uris) {
            // Keep only the last path component so a display name cannot escape shareDir.
            val name = File(queryDisplayName(context, uri) ?: "shared_${System.currentTimeMillis()}").name
            // A name that an earlier entry already took gets the count staged so far in front,
            // so no copy overwrites another.
            var dest = File(shareDir, name)
            while (dest.exists()) dest = File(shareDir, "${paths.size}_${dest.name}")
            try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(dest).use { output ->
                        input.copyTo(output)
                    }
                } ?: continue
                paths.add(dest.absolutePath)
                names.add(name)
            } catch (e: Exception) {
                Log.e("shareHandler", "could not stage $uri: $e")
            }
        }
        // The result fails only when no entry at all could be staged.
        if (paths.isEmpty()) return ShareResult.Failed("could not read the shared files")
        Log.d("shareHandler", "staged ${paths.size} file(s) for transfer")
        return ShareResult.ToFileTransfer(paths, names)
    }

    /// Build the result for a share intent: text and a single image go to the
    /// clipboard, other streams are staged as files.
    fun buildShareResult(
        context: Context,
        intent: Intent,
    ): ShareResult {
        try {
            val uris = extractStreamUris(intent)
            val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            val mimeType = intent.type ?: ""

            // Text is used only when there are no streams. Shared files take precedence over text.
            if (uris.isEmpty() && !text.isNullOrEmpty()) {
                // The lambda's return exits buildShareResult. It is reached when the clipboard
                // manager is absent or encoding yields null.
                val clips = requireNotNull(MainActivity.rdClipboardManager?.encodeClipboard(text, null)) {
                    return ShareResult.Failed("could not encode the shared text")
                }
                // Route shared text into the clipboard
                val what = text.take(40)
                return ShareResult.ToClipboard(what, clips)
            }

            if (uris.size == 1 && isImageUri(context, uris[0], mimeType)) {
                // A single image goes to the clipboard; if it cannot be
                // encoded it is staged as a file instead.
                val imageBytes: ByteArray? = MainActivity.rdClipboardManager?.readImage(uris[0])
                val clips = imageBytes?.let { MainActivity.rdClipboardManager?.encodeClipboard(null, it) }
                    ?: return stageFiles(context, uris)
                return ShareResult.ToClipboard("image", clips)
            }

            if (uris.isEmpty()) return ShareResult.Failed("nothing to send")

            return stageFiles(context, uris)
        } catch (e: Exception) {
            Log.e("shareHandler", "share failed: $e")
            return ShareResult.Failed(e.message ?: "share failed")
        }
    }

    fun isSendIntent(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_SEND || intent?.action == Intent.ACTION_SEND_MULTIPLE
}
