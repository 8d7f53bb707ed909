/*
 * Wraps a context and room URL as a zero-argument callback that calls openInBrowser.
 */
package com.evvetix.app.ui

import android.content.Context

private class OpenInBrowserAction(
    private val context: Context,
    private val roomUrl: String,
) : () -> Unit {
    override fun invoke() {
        openInBrowser(context, roomUrl)
    }

}
