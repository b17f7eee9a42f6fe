/*
 * Runs a website as an app inside one WebView and wires native behaviour around it. onCreate binds
 * the views, then calls fitSystemBars, setUpWebView, setUpBridge and setUpBack before the first
 * loadUrl, because the clients and listeners they install handle everything after that. The
 * WebViewClient routes each navigation through nav and sets the pageFailed and firstPageShown
 * flags. Those flags drive the splash condition, the error card and the back key. Page messages
 * become print jobs or saved files. Errors record failedUrl for retry, and renderer losses counted
 * in the companion choose between recreate and an error card.
 */
package com.velvenor.doctalk

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

/**
 * The whole app is this activity hosting a WebView that shows the DocTalk web app.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate right after setContentView. Every lateinit view below throws if a
     * callback touches it before then, so nothing may use them earlier in onCreate.
     */
    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var errorView: View
    private lateinit var errorTitle: TextView
    private lateinit var errorText: TextView

    /**
     * One routing object is shared by shouldOverrideUrlLoading, download, retry and the back
     * handler, so those four decisions always agree.
     */
    private val nav = Nav(
        "https://webapp.example", "www.webapp.example", "/doctalk",
        "/doctalk/dashboard,/doctalk/login"
    )
    /**
     * The fallback whenever restoreState yields nothing, an SSL or renderer error has no URL, or
     * failedUrl would not load in-app.
     */
    private val startUrl = "https://webapp.example/doctalk/dashboard"
    /**
     * Written only by showError and read only by retry. It is not cleared on a later successful
     * load, so it holds the URL of the most recent failure.
     */
    private var failedUrl: String? = null
    /**
     * Set only by showError and cleared by onPageStarted. While true, it also releases the splash
     * and stops onPageCommitVisible and onPageFinished from hiding the card.
     */
    private var pageFailed = false        // current page shows our error card, not the site
    /**
     * Set only on the second renderer loss. An instance field, so a recreate() starts a new
     * activity with it false again.
     */
    private var rendererLost = false      // the content process died again after a recreate

    // Page has actually painted (onPageCommitVisible). Until then the native
    // splash stays up, so the user never watches a blank web view boot.
    private var firstPageShown = false
    /**
     * Captured when the activity object is constructed. elapsedRealtime ignores wall-clock
     * changes, so the splash deadline cannot jump.
     */
    private val createdAt = SystemClock.elapsedRealtime()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Hold the native splash until the real page paints — but never longer
        // than MAX_SPLASH_MS, so a dead network can't leave the device stuck on it.
        val splash = installSplashScreen()
        // installSplashScreen must come before super.onCreate, as the splash library requires.
        super.onCreate(savedInstanceState)
        // Polled before each frame is drawn. Example: if the page paints at 1.2 s, firstPageShown
        // becomes true and the splash goes; if there is no network and no error callback, at 4000
        // ms the elapsed check fails and the splash goes anyway.
        splash.setKeepOnScreenCondition {
            !firstPageShown && !pageFailed &&
                SystemClock.elapsedRealtime() - createdAt < MAX_SPLASH_MS
        }

        // Edge-to-edge: transparent status bar, dim scrim behind the navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT, Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT, Color.argb(0x80, 0x1b, 0x1b, 0x1b)
            )
        )
        // Must precede every findViewById below, or they return null into lateinit fields.
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        errorView = findViewById(R.id.error_view)
        errorTitle = findViewById(R.id.error_title)
        errorText = findViewById(R.id.error_text)

        // The bridge listener only affects documents loaded after it is added, so all setup runs
        // before the loadUrl at the end.
        fitSystemBars()
        setUpWebView()
        setUpBridge()
        setUpBack()

        // Pull-to-refresh, but only when the page is already at the top
        // — otherwise a downward swipe inside the page would reload it.
        swipe.isEnabled = true
        swipe.setColorSchemeColors(getColor(R.color.brand_blue))
        // Returning true means the WebView can still scroll up, so the gesture scrolls the page.
        // Example: at scrollY 300 a pull scrolls; at 0 it refreshes.
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }
        // The spinner started here is stopped by onPageFinished or showError.
        swipe.setOnRefreshListener { web.reload() }

        findViewById<Button>(R.id.retry).setOnClickListener { retry() }

        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no usable history; the elvis then
            // starts fresh at startUrl.
            web.restoreState(savedInstanceState) ?: web.loadUrl(startUrl)
        } else {
            web.loadUrl(startUrl)
        }
    }

    /** Keep content from ever being hidden behind the status or nav bar. */
    private fun fitSystemBars() {
        val root = findViewById<View>(R.id.root)
        val topInset = findViewById<View>(R.id.top_inset)
        val bottomInset = findViewById<View>(R.id.bottom_inset)
        // Returning CONSUMED stops the insets from reaching children, so the WebView never pads
        // itself a second time.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            // displayCutout() too, so a notch on the side in landscape is also reserved.
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
            )
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            // Spacer views reserve the status bar and cutout area instead of padding the root.
            topInset.updateLayoutParams { height = bars.top }
            // The bottom spacer also makes room for the keyboard.
            bottomInset.updateLayoutParams { height = maxOf(bars.bottom, ime.bottom) }
            // Top and bottom padding stay 0 because the two spacers already cover them.
            view.setPadding(bars.left, 0, bars.right, 0)
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Silences the lint warning that enabling JavaScript below would raise.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        // Never expose the WebView to remote debugging — it would let anything
        // running on the device reach into this session.
        WebView.setWebContentsDebuggingEnabled(false)

        web.settings.apply {
            javaScriptEnabled = true          // the site is a web app
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // With multiple windows unsupported, target=_blank links load in this view and still
            // pass through shouldOverrideUrlLoading.
            setSupportMultipleWindows(false)  // keep popups inside the single view
            javaScriptCanOpenWindowsAutomatically = false
            // Never load http content into our https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Append a marker so app traffic can be told apart from browser traffic.
            userAgentString = userAgentString + " DocTalkApp/" + BuildConfig.VERSION_NAME
                .substringBefore('-') + " (" + BuildConfig.APP_KIND + "; build " +
                BuildConfig.VERSION_CODE + ")"
        }
        web.overScrollMode = View.OVER_SCROLL_NEVER

        // Cookies are the whole doctor session — make sure they persist.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Only first-party cookies are stored for this WebView; cookies set by other sites
            // inside the page are refused.
            setAcceptThirdPartyCookies(web, false)
        }

        web.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Returning false lets the WebView handle the load itself, so iframes and other
                // non-main-frame requests bypass nav entirely.
                if (!request.isForMainFrame) return false   // subresources can't navigate us
                // The when is exhaustive over Target, so adding a Target value without a branch
                // stops compilation here.
                return when (nav.decide(request.url)) {
                    Target.IN_APP -> false              // load it here
                    Target.EXTERNAL -> { openOutside(request.url); true }
                    // Returning true with no navigation leaves the page where it is.
                    Target.BLOCK -> true
                }
            }

            // Clearing pageFailed lets the new load hide an old error card once it commits; the
            // card itself stays visible until then.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                pageFailed = false
                progress.progress = INITIAL_PROGRESS
                progress.visibility = View.VISIBLE
            }

            // Fires when the first frame of the page is committed — hide the
            // error cover as soon as real content is on screen.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                // Also releases the splash via the keep-on-screen condition.
                firstPageShown = true
                // A load that already failed keeps its card even though WebView committed a frame.
                if (!pageFailed) errorView.visibility = View.GONE
            }

            // WebView also calls this after failed loads, which is why the healthy-load work below
            // is guarded by pageFailed.
            override fun onPageFinished(view: WebView, url: String?) {
                firstPageShown = true
                progress.visibility = View.GONE
                swipe.isRefreshing = false
                // A page that loads is healthy — clear the stale error and the
                // renderer loss count.
                if (!pageFailed) {
                    errorView.visibility = View.GONE
                    // The renderer loss counter resets only here, so two losses with no healthy
                    // load in between trigger the card.
                    rendererLosses = 0
                }
                // Persist the session promptly so a process kill can't log the
                // doctor out.
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError?
            ) {
                // Failed images, scripts and iframes are ignored; only a failed main document
                // shows the offline card.
                if (!request.isForMainFrame) return
                // The request URL is kept so retry reloads that page, not the start page.
                showError(request.url.toString(), R.string.offline_title, R.string.offline_text)
            }

            // Both branches cancel the request; they differ only in whether the secure-error card
            // replaces the screen.
            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler, error: SslError
            ) {
                // Once a page is shown, a certificate error on some other URL
                // does not take over the screen; that resource just fails to load.
                if (error.url != view.url && firstPageShown) {
                    // Example: once a page has painted, a bad certificate on an embedded
                    // resource's URL is cancelled silently. Before the first paint, any TLS error
                    // shows the card.
                    handler.cancel()
                    return
                }
                handler.cancel()   // never proceed past a TLS error
                showError(
                    error.url ?: startUrl,
                    R.string.secure_title, R.string.secure_text
                )
            }

            // Returning true tells the WebView the app handled the loss. The dead WebView is then
            // unusable, so only a new activity with a new WebView can show pages again.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The first loss rebuilds the activity; a second one before a
                // healthy load shows the error card instead of looping.
                if (++rendererLosses >= 2) {
                    rendererLost = true
                    showError(view.url ?: startUrl, R.string.crash_title, R.string.crash_text)
                } else {
                    recreate()
                }
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // newProgress runs 0 to 100; onPageFinished also hides the bar in case 100 is never
            // reported.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                if (newProgress >= 100) progress.visibility = View.GONE
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // WebView expects each callback to be answered exactly once, so an older pending
                // request is cancelled with null before the new one replaces it.
                fileCallback?.onReceiveValue(null)   // never leave one dangling
                fileCallback = callback
                // MODE_OPEN_MULTIPLE is reduced to a boolean; the accept types are passed through
                // unchanged.
                val intent = Files.chooserIntent(
                    params.acceptTypes, params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                )
                try {
                    filePicker.launch(Intent.createChooser(intent, getString(R.string.choose_file)))
                } catch (e: ActivityNotFoundException) {
                    // No picker app at all — resolve the callback so the page
                    // isn't left waiting, and say what happened.
                    fileCallback = null
                    // A null value tells the page the chooser was cancelled.
                    callback.onReceiveValue(null)
                    toast(R.string.no_file_picker)
                }
                // Returning true means this code owns the callback and will resolve it later.
                return true
            }
        }

        // Clears the progress bar and spinner, since a download never triggers onPageFinished.
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            progress.visibility = View.GONE
            swipe.isRefreshing = false
            download(url!!, userAgent, contentDisposition, mimeType)
        }
    }

    // --- file chooser -------------------------------------------------------

    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * registerForActivityResult must run before the activity starts; a property initializer
     * satisfies that.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        fileCallback?.onReceiveValue(
            Files.pickedUris(result.resultCode, result.data)
        )
        // Cleared so onDestroy or a later chooser cannot answer the same callback twice.
        fileCallback = null
    }

    // --- page bridge: printing + file saving --------------------------------
    //
    // The page posts print and save jobs as JSON messages on the "DQApp" object;
    // they are carried out natively.

    private fun setUpBridge() {
        // On WebViews without this feature no listener is added, so the page finds no DQApp object
        // and printing and saving are unavailable.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // The bridge is only offered to the home origin and the listed extra hosts.
        val allowed = buildSet {
            add("https://webapp.example")
            for (h in "www.webapp.example".split(',')) {
                val host = h.trim()
                if (host.isEmpty()) continue
                add(Uri.parse("https://webapp.example").scheme + "://" + host)
            }
        }
        try {
            // Messages from iframes are dropped even when their origin is allowed.
            WebViewCompat.addWebMessageListener(web, "DQApp", allowed) { _, message, _, isMainFrame, _ ->
                if (isMainFrame) handleMessage(message.data)
            }
        } catch (e: IllegalArgumentException) {
            // A bad origin pattern must never take the app down — printing/save simply
            // stay unavailable, and the rest of the app keeps working.
        }
    }

    /** One message from the page. */
    private fun handleMessage(data: String?) {
        if (data.isNullOrEmpty()) return
        // Any parse failure drops the message without feedback to the page.
        val msg = try { JSONObject(data) } catch (e: Exception) { return }  // junk from page JS
        // optString yields an empty string for missing keys, so a missing or unknown type does
        // nothing and missing fields arrive as empty strings.
        when (msg.optString("t")) {
            "print" -> printPage(msg.optString("title"))
            "save" -> saveFile(msg.optString("name"), msg.optString("mime"), msg.optString("data"))
        }
    }

    /** Hand the current page to Android's print framework → the system print dialog. */
    private fun printPage(title: String) {
        // Example: a title of only spaces becomes the app name, and a 120-character title is cut
        // to 80.
        val name = title.trim().ifEmpty { getString(R.string.app_name) }.take(80)
        try {
            // Any exception from the print service lookup or print() shows the same toast.
            val pm = getSystemService(PRINT_SERVICE) as PrintManager
            pm.print(
                name, web.createPrintDocumentAdapter(name),
                PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .build()
            )
        } catch (e: Exception) {
            // No print service available — say so, don't fail silently.
            toast(R.string.print_unavailable)
        }
    }

    /** A file the page made in memory → saved on the device, offered to the user. */
    private fun saveFile(name: String, mime: String, b64: String) {
        // The size check runs before decoding, so an oversized payload is rejected without
        // allocating its bytes.
        if (b64.isEmpty() || b64.length > MAX_SAVE_BASE64) { toast(R.string.save_failed); return }
        // Invalid base64 becomes null and falls through to the same failure toast.
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) } catch (e: IllegalArgumentException) { null }
        // Bytes that decode to nothing count as a failure too, not as an empty file.
        val saved = bytes?.takeIf { it.isNotEmpty() }?.let { Files.save(this, name, mime, it) }
        if (saved == null) { toast(R.string.save_failed); return }
        // The message names where Files.save put the file, in Downloads or in app storage.
        val where = if (saved.inDownloads) R.string.saved_where else R.string.saved_where_app
        AlertDialog.Builder(this)
            .setTitle(R.string.saved_title)
            .setMessage(getString(where, saved.name))
            .setPositiveButton(R.string.open_file) { _, _ -> start(Files.viewIntent(saved)) }
            .setNeutralButton(R.string.share_file) { _, _ -> start(Files.shareIntent(saved)) }
            .setNegativeButton(R.string.ok, null)
            .show()
    }

    // Same-site files go through DownloadManager with the session cookie;
    // anything else is handed to another app.
    private fun download(
        url: String, userAgent: String?, contentDisposition: String?, mimeType: String?
    ) {
        val uri = Uri.parse(url)
        // A third-party file is offered to the browser; the user decides.
        if (!nav.isOurSite(uri)) {
            // Example: a blob: or data: URL fails here because no outside app can open it.
            if (uri.scheme != "http" && uri.scheme != "https") { toast(R.string.download_failed); return }
            openOutside(uri)
            return
        }

        try {
            // The name guessed from the URL, Content-Disposition and MIME type is passed through
            // Files.safeName before it is used as the title and destination.
            val name = Files.safeName(
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            )
            val request = DownloadManager.Request(uri)
            if (!mimeType.isNullOrEmpty()) request.setMimeType(mimeType)
            if (!userAgent.isNullOrEmpty()) request.addRequestHeader("User-Agent", userAgent)
            // DownloadManager fetches outside the WebView, so the session cookie must be copied
            // onto the request or the server would see an anonymous client.
            val cookie = CookieManager.getInstance().getCookie(url)
            if (cookie != null) request.addRequestHeader("Cookie", cookie)
            request.setTitle(name)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // From API 29 the file goes to public Downloads; on older versions it goes to this
            // app's external files directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(R.string.download_started)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    private fun openOutside(uri: Uri) = start(Intent(Intent.ACTION_VIEW, uri))

    /**
     * Both a missing handler and a refused launch show the same toast instead of crashing.
     */
    private fun start(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(R.string.no_app_for_link)     // tel: with no dialer, maps: with no maps…
        } catch (e: SecurityException) {
            toast(R.string.no_app_for_link)
        }
    }

    // --- errors, retry, back ---------------------------------------------

    private fun showError(url: String, title: Int, text: Int) {
        // Setting pageFailed also releases the splash, so an early failure is visible at once.
        pageFailed = true
        failedUrl = url
        errorTitle.setText(title)
        errorText.setText(text)
        errorView.visibility = View.VISIBLE
        progress.visibility = View.GONE
        swipe.isRefreshing = false
    }

    /**
     * Wired to the error card's retry button.
     */
    private fun retry() {
        // A lost content process is rebuilt with the activity; ordinary
        // failures just load the page again.
        if (rendererLost) {
            recreate()
            return
        }
        // Only retry URLs we'd load in-app; never follow a dead link out.
        val url = failedUrl?.takeIf { nav.decide(Uri.parse(it)) == Target.IN_APP } ?: startUrl
        // Restarts the bar at once instead of waiting for onPageStarted.
        progress.progress = INITIAL_PROGRESS
        progress.visibility = View.VISIBLE
        web.loadUrl(url)
    }

    private fun setUpBack() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks web history; with an error card showing, or from a
                // root page, it leaves the app.
                when {
                    // Example: on a root page, or with the error card up, back finishes the
                    // activity even if web history exists.
                    errorView.visibility != View.VISIBLE && web.canGoBack() && !nav.isRoot(web.url) ->
                        web.goBack()
                    else -> finish()
                }
            }
        })
    }

    /**
     * All user feedback uses the long duration.
     */
    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // --- engine lifecycle -------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle) {
        // Pairs with restoreState in onCreate so rotation or a process restore keeps the web
        // history.
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView that onPause paused.
        web.onResume()
    }

    override fun onPause() {
        // Pauses the WebView while the activity is not in the foreground.
        web.onPause()
        // Same reasoning as onPageFinished — a paused process may be killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Answers a pending chooser so the page does not wait for a result that will never arrive.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        // Detach from the view tree before destroy().
        (web.parent as? ViewGroup)?.removeView(web)
        // Nothing may touch web after this call.
        web.destroy()
        super.onDestroy()
    }

    /**
     * Constants, plus the one counter that must outlive recreate(): rendererLosses is shared by
     * every instance of this activity within the process.
     */
    companion object {
        /**
         * The bar starts at 5% so it is visible before the first progress callback.
         */
        private const val INITIAL_PROGRESS = 5
        /** Upper bound on holding the native splash if the page never paints. */
        private const val MAX_SPLASH_MS = 4_000L
        /** Upper bound on the base64 text of a file the page asks to save. */
        private const val MAX_SAVE_BASE64 = 34_952_540

        /** Renderer losses since the last healthy load; kept across recreate(). */
        private var rendererLosses = 0
    }
}
