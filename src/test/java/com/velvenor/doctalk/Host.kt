/*
 * How the tests start DocTalk, and the parts they play that Robolectric's WebView leaves out: the
 * page's requests, its bridge messages and its file chooser.
 */
package com.velvenor.doctalk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

const val START = "https://webapp.example/doctalk/dashboard"

/** Starts the activity that the manifest names as launcher, as the device's launcher would. */
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(activity, intent).setup()
}

val Activity.web: WebView get() = findViewById(R.id.web)
val Activity.client get() = shadowOf(web).webViewClient
val Activity.chrome get() = shadowOf(web).webChromeClient
val Activity.cardShown get() = findViewById<View>(R.id.error_view).visibility == View.VISIBLE
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The page posting a message on the DQApp bridge. */
fun Activity.post(json: String) {
    MainActivity::class.java.getDeclaredMethod("handleMessage", String::class.java)
        .apply { isAccessible = true }.invoke(this, json)
}

fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)
fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun params(vararg accept: String) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN_MULTIPLE
    override fun getAcceptTypes() = arrayOf(*accept)
    override fun isCaptureEnabled() = false
    override fun getTitle() = null
    override fun getFilenameHint() = null
    override fun createIntent() = Intent()
}

/** The page's file input, waiting for the app's answer. */
class Answer : ValueCallback<Array<Uri>> {
    var called = false
    var value: Array<Uri>? = null
    override fun onReceiveValue(value: Array<Uri>?) {
        called = true
        this.value = value
    }
}
