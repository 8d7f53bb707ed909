/*
 * Holds a context and room URL and passes both to openInBrowser when invoked.
 */
package com.evvetix.app.ui

import android.content.Context

internal class OpenRoomInBrowserAction(
    private val context: Context,
    private val roomUrl: String,
) : () -> Unit {
    override fun invoke() {
        openInBrowser(context, roomUrl)
    }

}
