/*
 * The routing rules that MainActivity shares between shouldOverrideUrlLoading, retry, the back key
 * and download. Our site is the origin's host or one of the extra hosts, on the origin's scheme;
 * only its pages inside the scope load in the app.
 */
package com.velvenor.doctalk

import android.net.Uri

class Nav(origin: String, extraHosts: String, scope: String, rootPaths: String) {

    private val scheme = Uri.parse(origin).scheme
    private val hosts = listOfNotNull(Uri.parse(origin).host) + list(extraHosts)
    // "/doctalk" covers "/doctalk" and "/doctalk/…", not "/doctalkx".
    private val scope = scope.trimEnd('/')
    private val roots = list(rootPaths).map { it.trimEnd('/') }

    fun decide(uri: Uri): Target = when {
        isOurSite(uri) && inScope(uri.path.orEmpty()) -> Target.IN_APP
        uri.scheme.orEmpty().lowercase() in BLOCKED -> Target.BLOCK
        else -> Target.EXTERNAL
    }

    fun isOurSite(uri: Uri): Boolean =
        uri.scheme.equals(scheme, ignoreCase = true) &&
            hosts.any { it.equals(uri.host, ignoreCase = true) }

    /** A root page is one of the root paths on our site; a trailing slash makes no difference. */
    fun isRoot(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        return isOurSite(uri) && uri.path.orEmpty().trimEnd('/') in roots
    }

    private fun inScope(path: String) = scope.isEmpty() || path == scope || path.startsWith("$scope/")

    private companion object {
        /**
         * Script and local schemes, and no scheme at all: never loaded from a link, never handed
         * to another app.
         */
        val BLOCKED = setOf("", "javascript", "file", "content", "data", "blob", "about")

        /** A comma-separated list; blank entries are skipped, as setUpBridge does. */
        fun list(csv: String) = csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
