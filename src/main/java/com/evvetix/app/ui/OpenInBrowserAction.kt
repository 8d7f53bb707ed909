/*
 * Wraps a context and room URL as a zero-argument callback that calls openInBrowser, which sends
 * the URL to a browser with a VIEW intent.
 */
package com.evvetix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenInBrowserAction(
    private val context: Context,
    private val roomUrl: String,
) : () -> Unit {
    override fun invoke() {
        openInBrowser(context, roomUrl)
    }

}

// Ошибки (например, нет браузера) молча пропускаются.
internal fun openInBrowser(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
