/*
 * Files in and out of the web app: the content picker behind the page's file inputs, files that the
 * page made and asks to save, and names fit to be file names for saves and downloads.
 */
package com.velvenor.doctalk

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import java.io.File

object Files {

    /** A saved file: the name it was saved under, where it went, and the URI that other apps read. */
    class Saved(val name: String, val inDownloads: Boolean, val uri: Uri, val mime: String)

    /** Longest file name handed out; file systems commonly refuse more than 255 bytes. */
    private const val MAX_NAME = 120
    private const val ANY = "*/*"

    /**
     * The content picker for a file input. An accept list may mix MIME types and extensions
     * (".pdf"); an extension with no known type, or no accept type at all, allows any file.
     */
    fun chooserIntent(acceptTypes: Array<String>, multiple: Boolean): Intent {
        val types = acceptTypes.flatMap { it.split(',') }.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map {
                if (!it.startsWith('.')) it
                else MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.drop(1)) ?: ANY
            }
            .distinct()
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = types.singleOrNull() ?: ANY
            if (types.size > 1 && ANY !in types) putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        }
    }

    /** The picked files for the page: null when cancelled or when nothing came back. */
    fun pickedUris(resultCode: Int, data: Intent?): Array<Uri>? {
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri }.filterNotNull()
            else listOfNotNull(data.data)
        return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    /**
     * Writes bytes under safeName(name): from API 29 into the public Downloads through MediaStore,
     * below that into the app's own files (handed out by the FileProvider). Null when not written.
     */
    fun save(context: Context, name: String, mime: String, bytes: ByteArray): Saved? {
        val file = safeName(name)
        val type = mime.ifEmpty { "application/octet-stream" }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, file)
                    put(MediaStore.Downloads.MIME_TYPE, type)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
                resolver.openOutputStream(uri)!!.use { it.write(bytes) }
                Saved(file, true, uri, type)
            } else {
                val saved = File(context.filesDir, "saved").apply { mkdirs() }.resolve(file)
                saved.writeBytes(bytes)
                val uri = FileProvider.getUriForFile(context, context.packageName + ".files", saved)
                Saved(file, false, uri, type)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun viewIntent(saved: Saved): Intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(saved.uri, saved.mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    fun shareIntent(saved: Saved): Intent = Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType(saved.mime)
            .putExtra(Intent.EXTRA_STREAM, saved.uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        saved.name
    )

    /**
     * A name fit to be a file name: path separators, characters that file systems refuse and
     * control characters become '_', leading and trailing dots and spaces go, a long name is cut
     * keeping its extension, and an empty one becomes "file".
     */
    fun safeName(name: String): String {
        val clean = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]"), "_").trim(' ', '.')
        if (clean.length <= MAX_NAME) return clean.ifEmpty { "file" }
        val ext = clean.substringAfterLast('.', "").takeIf { it.length in 1..10 }?.let { ".$it" } ?: ""
        return clean.take(MAX_NAME - ext.length) + ext
    }
}
