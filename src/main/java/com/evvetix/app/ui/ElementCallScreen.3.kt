/*
 * Shows a call web page inside a Compose screen through a single WebView that lives as long as the
 * composable. The WebView is built once. It gets a seed script, derived from the session, injected
 * at document start for the base URL's origin only, and it loads roomUrl whenever that value
 * changes. The disposed flag, the page generation counter and the console buffer are shared
 * between the page client and the boot check, so late async callbacks can tell when to stop.
 * Leaving composition sets disposed first, then stops and destroys the WebView.
 */
package com.evvetix.app.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evvetix.app.BuildConfig
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient

/**
 * Reports loading state, failure text and rejected auth back to the caller through the three
 * callbacks; every piece of state below is remembered, so it survives recomposition.
 */
@Composable
private fun CallWebView(
    auth: ElementCallSession,
    base: String,
    roomUrl: String,
    onLoading: (Boolean) -> Unit,
    onFailure: (String) -> Unit,
    onAuthRejected: () -> Unit,
) {
    val ctx = LocalContext.current
    // Latest auth, read by the WebViewClient; refreshed on every composition.
    val authRef = remember { mutableStateOf(auth) }
    authRef.value = auth
    val sessionReloaded = remember { AtomicBoolean(false) }
    // Set by DisposableEffect.onDispose. Async callbacks from evaluateJavascript
    // (and the WebView-bound client) check this to bail out if the Composable
    // has left the composition.
    val disposed = remember { AtomicBoolean(false) }
    // Keyed on auth, but it is injected only when the WebView is first built below, so a later
    // auth change recomputes this value without adding it to the page.
    val seedScript = remember(auth) { seedSessionScript(auth) }
    // Recent non-LOG console output, capped at 40 entries; used for failure diagnostics.
    val recentConsole = remember { ArrayDeque<String>() }
    // Element Call's reported version.
    val ecVersion = remember { AtomicReference("") }
    // Page generation counter; the boot watch loop stops once it no longer matches.
    val pageGen = remember { AtomicInteger(0) }
    // Shared HTTP client for the WebViewClient, built once.
    val http = remember {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
    val webView = remember {
        // Debug builds only; this is a process-wide static switch, so it affects every WebView in
        // the app, not just this one.
        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Inject the session seed script before any page script runs,
            // limited to the origin of the base URL.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // When originOf gives null, no seed script is added and the page loads without it;
                // runCatching also swallows any injection error, so loading goes ahead unseeded.
                val origin = originOf(base)
                if (origin != null) {
                    runCatching {
                        WebViewCompat.addDocumentStartJavaScript(this, seedScript, setOf(origin))
                    }
                }
            }
            webViewClient = CallWebViewClient(
                base, onLoading, onFailure, onAuthRejected,
                authRef, http, sessionReloaded, disposed,
                recentConsole, ecVersion, pageGen,
            )
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                    Log.d("ElementCallScreen",
                        "console: ${msg.message()} (${msg.sourceId()}:${msg.lineNumber()})")
                    if (msg.messageLevel() != ConsoleMessage.MessageLevel.LOG) {
                        // Each entry is cut to 200 characters and the oldest are evicted past 40,
                        // so the 41st warning pushes out the first.
                        recentConsole.addLast(msg.message().take(200))
                        while (recentConsole.size > 40) recentConsole.removeFirst()
                    }
                    // Returning true marks the message as handled after it is logged.
                    return true
                }
                override fun onPermissionRequest(request: android.webkit.PermissionRequest) {
                    // Deny when a requested capture lacks its runtime permission;
                    // otherwise grant everything requested.
                    val wantsCam = request.resources.contains(
                        android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                    val wantsMic = request.resources.contains(
                        android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    )
                    val hasCam = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    val hasMic = ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    // A request is never partly granted: asking for video and audio with only
                    // RECORD_AUDIO held denies the whole request. Resources other than camera and
                    // microphone are granted without any check.
                    if ((wantsCam && !hasCam) || (wantsMic && !hasMic)) {
                        request.deny()
                    } else {
                        request.grant(request.resources)
                    }
                }
            }
        }
    }

    // Keyed on roomUrl, so a new room reloads in the same WebView, while recomposing with the same
    // URL does not reload.
    LaunchedEffect(webView, roomUrl) {
        webView.loadUrl(roomUrl)
    }
    // Mark the screen disposed so async callbacks bail out, then tear down the WebView.
    DisposableEffect(webView) {
        onDispose {
            // Set before teardown so callbacks racing the destroy see it; each teardown call is
            // wrapped on its own, so one throwing does not skip the rest.
            disposed.set(true)
            runCatching { webView.stopLoading() }
            runCatching { webView.removeAllViews() }
            runCatching { webView.destroy() }
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { webView },
    )
}

/**
 * Boot health check: counts the DOM nodes under `#root` (0 when it is missing,
 * -1 on a script error). Does nothing once the screen is disposed or the WebView
 * has moved on to a newer page generation than [generation].
 */
private fun callWebViewWatchBoot(
    disposed: AtomicBoolean,
    pageGen: AtomicInteger,
    recentConsole: ArrayDeque<String>,
    onFailure: (String) -> Unit,
    ecVersion: AtomicReference<String>,
    view: WebView,
    generation: Int,
    attempt: Int,
) {
    // Example: a check scheduled with generation 3 after pageGen has moved to 4 returns here
    // without running any script.
    if (disposed.get() || pageGen.get() != generation) return
    view.evaluateJavascript(
        "(function(){try{var r=document.getElementById('root');return r ? r.querySelectorAll('*').length : 0}catch(e){return -1}})()"
    ) { v ->
    }
}
