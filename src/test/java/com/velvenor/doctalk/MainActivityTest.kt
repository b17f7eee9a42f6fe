/*
 * Drives MainActivity through its WebView callbacks under Robolectric and checks what the user
 * would see: the start URL and theme, the splash hold, the inset spacers, the progress bar and
 * pull-to-refresh, the error card for offline, TLS and renderer failures, printing through a
 * stubbed print service, and the release of the WebView and file chooser on destroy. No page
 * really loads here, so each test calls the client and chrome callbacks itself, in the order a
 * real load would, and reads the outcome from views, shadows and toasts. Order matters, because
 * the tests expect the activity to carry state across calls, such as whether a page has painted or
 * whether the last renderer loss followed a finished load.
 */
package com.velvenor.doctalk

import android.app.Activity
import android.content.Context
import android.net.http.SslCertificate
import android.net.http.SslError
import android.print.PrintAttributes
import android.os.Bundle
import android.os.Looper
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.TypedValue
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowWebView

import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Also the README's start command: prints what the app shows once it has started. */
    @Test fun start() {
        val controller = launch()
        val activity = controller.get()
        // Prints the shown URL, and the error card's title only when the card is visible.
        println("${activity.javaClass.simpleName} shows ${activity.web.url}" +
            if (activity.cardShown) ", card: ${activity.text(R.id.error_title)}" else "")
        assertEquals(START, shadowOf(activity.web).lastLoadedUrl)
        // The splash theme handed over to Theme.DocTalk, whose window background is page_bg.
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(R.color.page_bg, background.resourceId)
        // The splash holds each frame until the page paints.
        val frames = activity.findViewById<View>(android.R.id.content).viewTreeObserver
        // dispatchOnPreDraw returns true when a listener cancels the draw, so true means the
        // splash still holds the frame and false means the frame is drawn.
        assertTrue(frames.dispatchOnPreDraw())
        activity.client.onPageCommitVisible(activity.web, START)
        assertFalse(frames.dispatchOnPreDraw())
        // The spacers take the bar insets; the bottom one the keyboard when it is taller.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build()
        // The bottom IME inset (300) is taller than the bottom bar inset (20), so the bottom
        // spacer is expected to take 300; the top spacer takes the bar's 40.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.root), insets)
        assertEquals(40, activity.findViewById<View>(R.id.top_inset).layoutParams.height)
        assertEquals(300, activity.findViewById<View>(R.id.bottom_inset).layoutParams.height)
        // A recreate restores the web history instead of starting over.
        shadowOf(activity.web).pushEntryToHistory("https://webapp.example/doctalk/patients/7")
        controller.recreate()
        assertEquals("https://webapp.example/doctalk/patients/7", controller.get().web.url)
    }

    @Test fun splashGivesUpAfterFourSeconds() {
        val frames = launch().get().findViewById<View>(android.R.id.content).viewTreeObserver
        assertTrue(frames.dispatchOnPreDraw())
        // idleFor runs the main-looper tasks due within four seconds; after that the frame is
        // drawn even though no page has painted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(frames.dispatchOnPreDraw())
    }

    @Test fun progressAndPullToRefresh() {
        val activity = launch().get()
        val web = activity.web
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        activity.client.onPageStarted(web, START, null)
        assertEquals(View.VISIBLE, progress.visibility)
        // Progress below 100 keeps the bar visible and sets its value; 100 hides it.
        activity.chrome.onProgressChanged(web, 60)
        assertEquals(60, progress.progress)
        activity.chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)
        // A pull refreshes only when the page is at the top.
        web.scrollTo(0, 300)
        assertTrue(swipe.canChildScrollUp())
        web.scrollTo(0, 0)
        assertFalse(swipe.canChildScrollUp())
        swipe.isRefreshing = true
        // The refresh listener is read from SwipeRefreshLayout's private mListener field; calling
        // onRefresh plays the user's pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // A finished load is expected to end the refreshing spinner that the pull turned on.
        activity.client.onPageFinished(web, START)
        assertFalse(swipe.isRefreshing)
    }

    @Test fun offlineCard() {
        val activity = launch().get()
        // A failed subresource (mainFrame false) is expected to leave the card hidden; only a
        // main-frame error shows the offline card.
        activity.client.onReceivedError(activity.web, request("https://cdn.example/a.png", false), null)
        assertFalse(activity.cardShown)
        activity.client.onReceivedError(activity.web, request(START), null)
        assertTrue(activity.cardShown)
        assertEquals(str(R.string.offline_title), activity.text(R.id.error_title))
        assertEquals(str(R.string.offline_text), activity.text(R.id.error_text))
        // The failed load's own commit and finish keep the card; the next page that paints takes it away.
        activity.client.onPageCommitVisible(activity.web, START)
        activity.client.onPageFinished(activity.web, START)
        assertTrue(activity.cardShown)
        activity.client.onPageStarted(activity.web, START, null)
        activity.client.onPageCommitVisible(activity.web, START)
        assertFalse(activity.cardShown)
    }

    @Test fun tlsError() {
        val activity = launch().get()
        var cancels = 0
        // Counts cancel() calls; each of the first two errors is expected to be cancelled, never
        // proceeded.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancels++ }
        }
        fun error(url: String) = SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), url)
        // Before the first paint, any TLS error shows the card.
        activity.client.onReceivedSslError(activity.web, handler, error("https://ads.example/a.js"))
        assertEquals(1, cancels)
        assertTrue(activity.cardShown)
        assertEquals(str(R.string.secure_title), activity.text(R.id.error_title))
        // Once a page has painted, a bad certificate on another URL is cancelled without the card.
        activity.client.onPageStarted(activity.web, START, null)
        activity.client.onPageCommitVisible(activity.web, START)
        activity.client.onReceivedSslError(activity.web, handler, error("https://ads.example/a.js"))
        assertEquals(2, cancels)
        assertFalse(activity.cardShown)
        // After a paint, an error on the page's own URL is expected to bring the card back.
        activity.client.onReceivedSslError(activity.web, handler, error(START))
        assertTrue(activity.cardShown)
    }

    @Test fun rendererLoss() {
        val controller = launch()
        val first = controller.get()
        // A renderer that crashed, with priority 0 at exit.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        fun lose(activity: Activity): Activity {
            // onRenderProcessGone must return true; with false, Android kills the app process
            // along with the renderer.
            assertTrue(activity.client.onRenderProcessGone(activity.web, gone))
            // Idling runs the posted recreate, after which controller.get() returns the new
            // instance.
            shadowOf(Looper.getMainLooper()).idle()
            return controller.get()
        }
        // A finished load before each loss is expected to let that loss recreate the activity.
        first.client.onPageFinished(first.web, START)    // a healthy load: no losses so far
        val second = lose(first)
        assertNotSame(first, second)
        // A healthy load in between: the next loss recreates again.
        second.client.onPageFinished(second.web, START)
        val third = lose(second)
        assertNotSame(second, third)
        // Two losses with no finished load between them: the third activity is expected to stay
        // and show the crash card instead of recreating again.
        assertSame(third, lose(third))
        assertEquals(str(R.string.crash_title), third.text(R.id.error_title))
        // Retry on the crash card is expected to recreate the activity.
        third.findViewById<Button>(R.id.retry).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(third, controller.get())
    }

    /** The WebView's print adapter, which Robolectric's WebView lacks. */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        /**
         * Replaces WebView.createPrintDocumentAdapter with an adapter that does nothing; the jobs
         * are recorded by the print service below.
         */
        @Implementation
        fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?,
                callback: LayoutResultCallback?, extras: Bundle?
            ) = Unit
            override fun onWrite(
                pages: Array<PageRange>?, file: ParcelFileDescriptor?, cancel: CancellationSignal?,
                callback: WriteResultCallback?
            ) = Unit
        }
    }

    @Config(shadows = [PrintingWebView::class])
    @Test fun print() {
        val activity = launch().get()
        val jobs = mutableListOf<String>()
        var broken = false
        // The print service: takes each job that PrintManager hands on.
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
            if (method.name == "print") {
                // A RemoteException here plays a dead print service; the app is expected to show
                // print_unavailable.
                if (broken) throw RemoteException()
                assertEquals(PrintAttributes.MediaSize.ISO_A4, (args[2] as PrintAttributes).mediaSize)
                jobs += args[0] as String
            }
            null
        } as IPrintManager
        // The PrintManager built on the proxy is installed as the activity's PRINT_SERVICE, so the
        // app's getSystemService lookup returns it.
        val printManager = PrintManager(activity, service, 0, 0)
        Shadow.extract<ShadowContextImpl>(activity.baseContext).setSystemService(Context.PRINT_SERVICE, printManager)
        activity.post("""{"t":"print","title":"  Lab report  "}""")
        activity.post("""{"t":"print","title":" "}""")
        activity.post("""{"t":"print","title":"${"x".repeat(120)}"}""")
        // "  Lab report  " is trimmed, a blank title falls back to "DocTalk", and 120 x's are cut
        // to 80.
        assertEquals(listOf("Lab report", "DocTalk", "x".repeat(80)), jobs)
        broken = true
        activity.post("""{"t":"print","title":"Lab report"}""")
        assertEquals(str(R.string.print_unavailable), lastToast())
    }

    @Test fun lifecycle() {
        val controller = launch()
        val web = controller.get().web
        val answer = Answer()
        // The chooser is left open; destroy is expected to answer it with null so the page's input
        // is released.
        controller.get().chrome.onShowFileChooser(web, answer, params())
        controller.pause()
        // Pausing the activity is expected to pause the WebView, and destroy to destroy it.
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.stop().destroy()
        assertTrue(answer.called)
        assertNull(answer.value)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
