/*
 * Covers the app's file handling: the page's file chooser from onShowFileChooser to the URIs it
 * answers with, bridge "save" messages ending in a dialog and a view intent, WebView downloads
 * routed by host, and the Files.pickedUris, Files.chooserIntent and Files.safeName helpers at
 * their edge cases. The activity tests start the app with the shared launch helper, play the
 * page's side by calling the chrome client, the bridge and the download listener directly, and
 * read the results from Robolectric shadows: started activities, the latest dialog, the latest
 * toast and the DownloadManager's queued requests.
 */
package com.velvenor.doctalk

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FilesTest {

    /**
     * Two content URIs used only as picker results; they are compared by equality and never
     * opened.
     */
    private val one = Uri.parse("content://media/1")
    private val two = Uri.parse("content://media/2")

    @Test fun upload() {
        val activity = launch().get()
        val answer = Answer()
        // Returning true means the app keeps the callback and will answer it later; params() asks
        // in MODE_OPEN_MULTIPLE, which must come out as EXTRA_ALLOW_MULTIPLE on the picker.
        assertTrue(activity.chrome.onShowFileChooser(activity.web, answer, params("image/*")))
        // The started intent is a chooser wrapping the picker, so the ACTION_GET_CONTENT intent
        // has to be read from its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", picker.type)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // A result with data set and no clipData takes the listOfNotNull(data.data) branch of
        // pickedUris, so the page gets a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), answer.value)
        // No picker app: the page gets null, the user a toast.
        shadowOf(activity.application).checkActivities(true)
        val none = Answer()
        activity.chrome.onShowFileChooser(activity.web, none, params())
        // The callback must still be answered, with null, or the page's file input stays waiting;
        // called tells a null answer apart from no answer.
        assertTrue(none.called)
        assertNull(none.value)
        assertEquals(str(R.string.no_file_picker), lastToast())
    }

    @Test fun save() {
        val activity = launch().get()
        // NO_WRAP keeps the base64 on one line, so it fits inside the JSON string with no
        // escaping.
        val data = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        // safeName turns the slash in "lab/report.txt" into '_', so the dialog is expected to name
        // "lab_report.txt".
        activity.post("""{"t":"save","name":"lab/report.txt","mime":"text/plain","data":"$data"}""")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.saved_where, "lab_report.txt"), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work that the click posted before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Reading back through the content resolver shows that the bytes sit at the very URI the
        // view intent carries.
        assertEquals("hello", activity.contentResolver.openInputStream(open.data!!)!!.reader().readText())
        // An empty data field and a string that is not base64 are both expected to end in the
        // save_failed toast.
        for (bad in listOf("", "%%%")) {
            activity.post("""{"t":"save","name":"a.txt","mime":"text/plain","data":"$bad"}""")
            assertEquals(str(R.string.save_failed), lastToast())
        }
    }

    @Test fun downloads() {
        val activity = launch().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(activity.web).downloadListener
        // The cookie is set on the app's own origin, so the queued request can be checked for a
        // Cookie header carrying it.
        CookieManager.getInstance().setCookie("https://webapp.example", "sid=42")
        // Content-Disposition names "lab:7?.pdf"; safeName turns ':' and '?' each into '_', giving
        // "lab_7_.pdf" as both the title and the file name in the public Download folder.
        listener.onDownloadStart(
            "https://webapp.example/doctalk/files/7", "DocTalkApp", "attachment; filename=\"lab:7?.pdf\"",
            "application/pdf", 10
        )
        assertEquals(str(R.string.download_started), lastToast())
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("lab_7_.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/lab_7_.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "sid=42" })
        // A file on another host is expected to be handed to another app as a view intent with the
        // same URL.
        listener.onDownloadStart("https://cdn.example/a.pdf", "DocTalkApp", null, "application/pdf", 10)
        assertEquals(Uri.parse("https://cdn.example/a.pdf"), shadowOf(activity).nextStartedActivity.data)
        // blob is one of Nav's BLOCKED schemes; this download is expected to end in the
        // download_failed toast.
        listener.onDownloadStart("blob:https://webapp.example/5f0c", "DocTalkApp", null, "application/pdf", 10)
        assertEquals(str(R.string.download_failed), lastToast())
    }

    @Test fun pickedUrisAtItsEdges() {
        val both = Intent().apply {
            // newRawUri makes one the first item and addItem appends two; when clipData is
            // present, pickedUris reads it and ignores data.
            clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) }
        }
        assertArrayEquals(arrayOf(one, two), Files.pickedUris(Activity.RESULT_OK, both))
        // A cancelled result gives null even though URIs came back.
        assertNull(Files.pickedUris(Activity.RESULT_CANCELED, both))
        assertNull(Files.pickedUris(Activity.RESULT_OK, null))
        // An Intent with neither clipData nor data yields an empty list, which takeIf turns into
        // null, so the page never gets an empty array.
        assertNull(Files.pickedUris(Activity.RESULT_OK, Intent()))
    }

    @Test fun chooserIntentFromAcceptTypes() {
        val any = Files.chooserIntent(arrayOf(), false)
        assertEquals(Intent.ACTION_GET_CONTENT, any.action)
        assertTrue(any.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("*/*", any.type)
        assertFalse(any.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val mixed = Files.chooserIntent(arrayOf("image/png, .PDF", "image/png", ""), true)
        assertEquals("*/*", mixed.type)
        assertArrayEquals(arrayOf("image/png", "application/pdf"), mixed.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(mixed.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("image/png", Files.chooserIntent(arrayOf("image/png"), false).type)
        val unknown = Files.chooserIntent(arrayOf("image/png", ".zzq"), false)
        assertEquals("*/*", unknown.type)
        assertNull(unknown.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test fun safeNameAtItsEdges() {
        assertEquals("report.pdf", Files.safeName("report.pdf"))
        // Both slashes become '_', giving ".._etc_passwd", and the trim then drops the two leading
        // dots.
        assertEquals("_etc_passwd", Files.safeName("../etc/passwd"))
        assertEquals("a_b__c_d_e_.txt", Files.safeName("a<b>:c|d\u0007e?.txt"))
        // Trimming spaces and dots leaves an empty string, which becomes "file".
        assertEquals("file", Files.safeName(" .. "))
        // 304 characters exceed MAX_NAME; the extension "pdf" is 1 to 10 long, so 116 x's are kept
        // and ".pdf" is added back, 120 in all.
        val long = Files.safeName("x".repeat(300) + ".pdf")
        assertEquals(120, long.length)
        assertTrue(long.endsWith("x.pdf"))
    }
}
