/*
 * Holds JavaScript snippets, kept as strings for evaluation in the page, that check for a stored
 * session, poll whether the root has rendered, detect the guest name field, press the join button,
 * and write a session into localStorage.
 */
package com.evvetix.app.ui

import android.net.Uri
import org.json.JSONObject

internal const val TAG = "ElementCallScreen"

/**
 * Used by both AUTH_STORE_CHECK_JS and seedSessionScript, so seeding and checking touch the same
 * entry.
 */
private const val AUTH_STORE_KEY = "matrix-auth-store"

// Возвращает '1', если в localStorage уже есть сохранённая сессия.
internal const val AUTH_STORE_CHECK_JS =
    "(function(){try{return localStorage.getItem('$AUTH_STORE_KEY') ? '1' : ''}catch(e){return ''}})()"

/**
 * With the interval below this gives at most 20 × 1.5 s = 30 s of boot polling.
 */
internal const val BOOT_CHECK_ATTEMPTS = 20
internal const val BOOT_CHECK_INTERVAL_MS = 1_500L

// Число элементов внутри #root (0 — страница ещё не отрисована, -1 — ошибка).
internal const val BOOT_STATE_JS =
    "(function(){try{var r=document.getElementById('root');return r ? r.querySelectorAll('*').length : 0}catch(e){return -1}})()"

internal const val GUEST_LOBBY_DELAY_MS = 8_000L

/**
 * Yields '1' when the display-name input is present, otherwise an empty string, also on error.
 */
internal const val GUEST_LOBBY_CHECK_JS =
    "(function(){try{return document.querySelector('[data-testid=\"joincall_displayName\"]') ? '1' : ''}catch(e){return ''}})()"

/**
 * Опрашивает лобби каждые 250 мс (до ~60 с) и нажимает кнопку входа в звонок,
 * как только она появится. Повторный запуск скрипта ничего не делает.
 */
internal const val AUTO_JOIN_JS =
    "(function () {\n" +
        "  if (window.__sumyranAutoJoin) return;\n" +
        "  window.__sumyranAutoJoin = true;\n" +
        "  var tries = 0;\n" +
        "  var timer = setInterval(function () {\n" +
        "    var button = document.querySelector('[data-testid=\"lobby_joinCall\"]');\n" +
        "    if (button) {\n" +
        "      clearInterval(timer);\n" +
        "      button.click();\n" +
        "    } else if (++tries > 240) {\n" +
        "      clearInterval(timer);\n" +
        "    }\n" +
        "  }, 250);\n" +
        "})();"

// JSONObject.quote даёт корректный строковый литерал JS для сохраняемой сессии.
internal fun seedSessionScript(session: ElementCallSession): String =
    "try{localStorage.setItem(\"$AUTH_STORE_KEY\", ${JSONObject.quote(session.asAuthStore())});}catch(e){}"

// Схема, хост и порт (если задан) из URL; null, если их нет или разбор не удался.
internal fun originOf(url: String): String? = runCatching {
    val uri = Uri.parse(url)
    // The return inside runCatching's inline lambda leaves originOf itself with null.
    val scheme = uri.scheme ?: return null
    val host = uri.host ?: return null
    if (uri.port == -1) "$scheme://$host" else "$scheme://$host:${uri.port}"
}.getOrNull()
