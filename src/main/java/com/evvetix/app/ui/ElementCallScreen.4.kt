/*
 * Supports an Element Call WebView screen with two helpers. One reads the result of a page boot
 * check and either schedules the next check with attempt raised by one or, once attempt reaches
 * 20, reports a failure built from recent console lines and the engine version. The other fetches
 * the page HTML through OkHttp and returns it with a session script inserted right after the first
 * head tag.
 */
package com.evvetix.app.ui

import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ответ проверки запуска страницы: число больше нуля — приложение подмонтировалось,
 * иначе повторяем проверку через 1.5 с, а после 20 попыток сообщаем об ошибке.
 */
private fun watchBootResult(
    disposed: AtomicBoolean,
    pageGeneration: AtomicInteger,
    generation: Int,
    attempt: Int,
    consoleTail: ArrayDeque<String>,
    onFailure: (String) -> Unit,
    engineVersion: AtomicReference<String>,
    view: WebView,
    result: String?,
) {
    // Surrounding quotes are stripped before parsing, so "\"3\"" gives 3, while null or
    // non-numeric text gives 0 and counts as not yet started.
    val kidsWatch = result?.trim('"')?.toIntOrNull() ?: 0
    // A positive count, a disposed screen or a newer page generation ends the chain without any
    // callback.
    if (kidsWatch <= 0 && !disposed.get() && pageGeneration.get() == generation) {
        // Ещё не запустилось: повторяем проверку, после лимита попыток
        // показываем ошибку с версией движка и последними сообщениями консоли.
        if (attempt >= 20) {
            // At most the last 8 console lines are joined, and a blank tail switches the message
            // to the no-errors text.
            val tail = consoleTail.takeLast(8).joinToString("\n")
            val engine = engineVersion.get().ifBlank { "неизвестен" }
            onFailure(
                "Element Call открылся, но приложение в нём не запустилось.\n\n" +
                    "Движок WebView: $engine\n\n" +
                    "Если версия ниже 110, обновите в магазине приложений " +
                    "«Android System WebView» и «Chrome».\n\n" +
                    if (tail.isBlank()) "Страница не сообщила ошибок." else "Ошибки страницы:\n$tail",
            )
        } else {
            // Each retry waits 1.5 s and passes the captured generation along, so later checks
            // still notice a reload.
            view.postDelayed(
                { watchBoot(disposed, pageGeneration, consoleTail, onFailure, engineVersion, view, generation, attempt + 1) },
                1500L,
            )
        }
    }
}

/** Загружает HTML страницы и вставляет после <head> скрипт с сессией. null — если подставить не удалось. */
private fun injectSession(
    http: OkHttpClient,
    pageUrl: String,
    session: ElementCallSession,
): WebResourceResponse? {
    // A network exception, a non-2xx status or a missing body all yield null instead of a page.
    val html = try {
        http.newCall(
            Request.Builder().url(pageUrl).header("Accept", "text/html").build(),
        ).execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.string()
        }
    } catch (_: Exception) {
        null
    } ?: return null

    val headTag = "<head>"
    // The case-insensitive search matches only a bare head tag, so a head tag with attributes
    // leaves the page unmodified.
    val pos = html.indexOf(headTag, ignoreCase = true)
    if (pos < 0) return null
    // For "<html><head><title>", pos is 6 and the cut falls at 12, so the script lands before
    // title and ahead of other head content.
    val injected = html.substring(0, pos + headTag.length) +
        "<script>" + seedSessionScript(session) + "</script>" +
        html.substring(pos + headTag.length)

    // The no-store header keeps the session-bearing page out of the WebView cache.
    return WebResourceResponse(
        "text/html",
        "utf-8",
        200,
        "OK",
        mapOf("Cache-Control" to "no-store"),
        ByteArrayInputStream(injected.toByteArray(Charsets.UTF_8)),
    )
}
