/*
 * Checks the activity's link routing, back key and retry, then Nav's own rules on an instance
 * built from untidy settings. The activity tests call shouldOverrideUrlLoading, onBackPressed and
 * the retry button directly and read the outcome from the shadows; the Nav tests trace decide,
 * isOurSite and isRoot through scheme, host and path cases.
 */
package com.velvenor.doctalk

import android.content.Intent
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavTest {

    private val nav = Nav("https://webapp.example", " www.webapp.example, ,", "/doctalk/", "/doctalk/dashboard, ")

    @Test fun linkRouting() {
        val activity = launch().get()
        fun open(url: String, mainFrame: Boolean = true) =
            activity.client.shouldOverrideUrlLoading(activity.web, request(url, mainFrame))
        // false lets the WebView load the URL itself; a subframe URL is left to the WebView too.
        assertFalse(open("https://webapp.example/doctalk/patients/7"))
        assertFalse(open("https://ads.example/frame", mainFrame = false))
        // true with no started activity: a javascript: link is swallowed.
        assertTrue(open("javascript:alert(1)"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(open("https://maps.example/clinic"))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example/clinic", outside.dataString)
        // Nothing on the device opens it.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("tel:+15550100"))
        assertEquals(str(R.string.no_app_for_link), lastToast())
    }

    @Suppress("DEPRECATION")
    @Test fun backKey() {
        // Each call launches a fresh activity with START plus the given history; card fails the
        // current page before back is pressed.
        fun back(vararg history: String, card: Boolean = false) = launch().get().apply {
            (listOf(START) + history).forEach { shadowOf(web).pushEntryToHistory(it) }
            if (card) client.onReceivedError(web, request(web.url!!), null)
            onBackPressed()
        }
        val page = back("https://webapp.example/doctalk/patients/7")
        assertEquals(1, shadowOf(page.web).goBackInvocations)
        assertFalse(page.isFinishing)
        assertTrue(back("https://webapp.example/doctalk/patients/7", "https://webapp.example/doctalk/login").isFinishing)
        // With the error card shown, back is expected to finish the activity instead of going
        // back.
        assertTrue(back("https://webapp.example/doctalk/patients/7", card = true).isFinishing)
    }

    @Test fun retry() {
        val activity = launch().get()
        fun failThenRetry(url: String): String {
            activity.client.onReceivedError(activity.web, request(url), null)
            activity.findViewById<android.view.View>(R.id.retry).performClick()
            return shadowOf(activity.web).lastLoadedUrl
        }
        assertEquals("https://webapp.example/doctalk/patients/7", failThenRetry("https://webapp.example/doctalk/patients/7"))
        // A failure on another site is expected to retry with START instead of the failed URL.
        assertEquals(START, failThenRetry("https://sso.example/doctalk/login"))
    }

    @Test fun decideBySiteScopeAndScheme() {
        fun decide(url: String) = nav.decide(Uri.parse(url))
        // Hosts match without regard to case, and the query plays no part in the scope check.
        for (url in listOf("https://webapp.example/doctalk", "https://WWW.webapp.example/doctalk/a?b=1")) {
            assertEquals(url, Target.IN_APP, decide(url))
        }
        for (url in listOf(
            "https://webapp.example/doctalkx", "https://webapp.example/billing", "http://webapp.example/doctalk/a",
            "https://other.example/doctalk/a", "mailto:desk@webapp.example", "tel:+15550100", "geo:0,0"
        )) {
            assertEquals(url, Target.EXTERNAL, decide(url))
        }
        for (url in listOf(
            "javascript:alert(1)", "JavaScript:alert(1)", "file:///sdcard/a.pdf", "content://media/1",
            "data:text/html,hi", "blob:https://webapp.example/5f0c", "about:blank", "/doctalk/a"
        )) {
            assertEquals(url, Target.BLOCK, decide(url))
        }
    }

    @Test fun isOurSiteAndIsRootAtTheirEdges() {
        assertTrue(nav.isOurSite(Uri.parse("https://www.webapp.example/any")))
        assertFalse(nav.isOurSite(Uri.parse("http://webapp.example/doctalk")))
        // A host must equal one of the list, not merely begin with it.
        assertFalse(nav.isOurSite(Uri.parse("https://webapp.example.other.example/doctalk")))
        // No host: equals against null fails for every listed host.
        assertFalse(nav.isOurSite(Uri.parse("https:///doctalk")))
        // The path "/doctalk/dashboard/" trims to "/doctalk/dashboard", which is in the roots; the
        // query is not part of the path.
        assertTrue(nav.isRoot("https://webapp.example/doctalk/dashboard/?tab=2"))
        assertFalse(nav.isRoot("https://webapp.example/doctalk/dashboard/7"))
        assertFalse(nav.isRoot("https://other.example/doctalk/dashboard"))
        // "/" trims to "", which is not a root.
        assertFalse(nav.isRoot("https://webapp.example/"))
        assertFalse(nav.isRoot(null))
    }
}
