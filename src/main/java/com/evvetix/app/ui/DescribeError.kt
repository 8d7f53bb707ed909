/*
 * Turns an error from the server, the network or the app's own checks into a short Russian text
 * for the user.
 */
package com.evvetix.app.ui

import java.io.IOException
import org.gallarel.android.sdk.api.failure.Failure

internal fun describeError(e: Throwable): String = when (e) {
    is Failure.ServerError -> when (e.error.code) {
        "M_FORBIDDEN" -> "Отказано: неверный логин или пароль либо нет прав"
        "M_USER_IN_USE" -> "Это имя пользователя уже занято"
        "M_INVALID_USERNAME" -> "Недопустимое имя пользователя"
        "M_LIMIT_EXCEEDED" -> "Слишком много попыток, попробуйте позже"
        else -> "Ошибка сервера: ${e.error.message}"
    }
    is Failure.OtherServerError -> "Сервер ответил ошибкой (HTTP ${e.httpCode})"
    is Failure.NetworkConnection, is IOException -> "Нет соединения с сервером"
    else -> e.message?.takeIf { it.isNotBlank() } ?: "Неизвестная ошибка"
}
