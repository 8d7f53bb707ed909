/*
 * Web engine of the Element Call screen that works without a room: it asks the Matrix server whose
 * token it holds (whoami), then shows the room page through CallWebView with that session seeded.
 */
package com.evvetix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class ElementCallWebEngine(
    context: Context,
    val roomUrl: String,
    matrixAccessToken: String,
    deviceId: String,
    matrixServerUrl: String,
) {
    internal val session = mutableStateOf<ElementCallSession?>(null)
    internal val failure = mutableStateOf<String?>(null)
    @Volatile private var destroyed = false

    init {
        val main = ContextCompat.getMainExecutor(context)
        thread(name = "element-call-whoami") {
            val userId = runCatching { ElementCallAuth.whoAmI(matrixServerUrl, matrixAccessToken) }.getOrNull()
            main.execute {
                if (destroyed) return@execute
                if (userId == null) failure.value = "Сервер $matrixServerUrl не принял вход"
                else session.value = ElementCallSession(userId, deviceId, matrixAccessToken, matrixServerUrl)
            }
        }
    }

    fun destroy() {
        destroyed = true
    }
}

@Composable
fun ElementCallWebView(engine: ElementCallWebEngine, modifier: Modifier = Modifier) {
    val session = engine.session.value
    val failure = engine.failure.value
    Box(modifier) {
        when {
            failure != null -> Text(failure, Modifier.align(Alignment.Center).padding(24.dp))
            session != null -> CallWebView(
                auth = session,
                base = originOf(engine.roomUrl) ?: engine.roomUrl,
                roomUrl = engine.roomUrl,
                onLoading = {},
                onFailure = { engine.failure.value = it },
                onAuthRejected = { engine.failure.value = "Element Call не принял сессию" },
            )
            else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
}

/** Адрес сервера в одном виде: без пробелов и завершающего «/». */
internal fun normalizeServerUrl(url: String) = url.trim().trimEnd('/')
