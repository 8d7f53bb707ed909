/*
 * Page client of the conference web view. For pages under the Element Call base it puts the
 * session into the page HTML when the WebView can't run a document-start script, seeds it and
 * reloads once when the page has no stored session, starts the boot watch and the auto-join,
 * reports a guest lobby (the session was not accepted) through onAuthRejected, and reports loading
 * and main-frame failures.
 */
package com.evvetix.app.ui

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient

internal class CallWebViewClient(
    private val base: String,
    private val onLoading: (Boolean) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onAuthRejected: () -> Unit,
    private val authRef: State<ElementCallSession>,
    private val http: OkHttpClient,
    private val sessionReloaded: AtomicBoolean,
    private val disposed: AtomicBoolean,
    private val recentConsole: ArrayDeque<String>,
    private val webViewVersion: AtomicReference<String>,
    private val pageGen: AtomicInteger,
) : WebViewClient() {

    private fun ours(url: String?) = url != null && url.startsWith(base)

    // Runs off the main thread, so the page can be fetched synchronously.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (!request.isForMainFrame || request.method != "GET" || !ours(url) ||
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) return null
        return injectSession(http, url, authRef.value)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (!disposed.get()) onLoading(true)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (disposed.get()) return
        onLoading(false)
        if (!ours(url)) return
        if (webViewVersion.get().isEmpty()) {
            webViewVersion.set(
                runCatching { WebViewCompat.getCurrentWebViewPackage(view.context)?.versionName }.getOrNull().orEmpty(),
            )
        }
        val generation = pageGen.incrementAndGet()
        // Сессии в localStorage нет — кладём её и один раз перезагружаем страницу.
        view.evaluateJavascript(AUTH_STORE_CHECK_JS) { stored ->
            if (disposed.get() || stored?.trim('"') == "1" || !sessionReloaded.compareAndSet(false, true)) {
                return@evaluateJavascript
            }
            view.evaluateJavascript(seedSessionScript(authRef.value)) { if (!disposed.get()) view.reload() }
        }
        watchBoot(disposed, pageGen, recentConsole, onFailure, webViewVersion, view, generation, 0)
        view.evaluateJavascript(AUTO_JOIN_JS, null)
        // Поле имени гостя в лобби значит, что страница не приняла сессию.
        view.postDelayed({
            if (disposed.get() || pageGen.get() != generation) return@postDelayed
            view.evaluateJavascript(GUEST_LOBBY_CHECK_JS) {
                if (it?.trim('"') == "1" && !disposed.get()) onAuthRejected()
            }
        }, GUEST_LOBBY_DELAY_MS)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) fail("Не удалось открыть конференцию: ${error.description}")
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) fail("Сервер конференции ответил HTTP ${errorResponse.statusCode}")
    }

    private fun fail(message: String) {
        Log.w(TAG, message)
        if (disposed.get()) return
        onLoading(false)
        onFailure(message)
    }
}
