/*
 * Asks the pending email registration to resend its verification and then clears the resending
 * flag.
 */
package com.evvetix.app.ui

import androidx.compose.runtime.MutableState
import com.evvetix.app.MatrixSession

internal suspend fun resendRegistration(
    pending: MatrixSession.PendingEmailRegistration,
    error: MutableState<String?>,
    resending: MutableState<Boolean>,
) {
    // Resend the verification; any failure is shown as the pending error.
    runCatching { pending.resend() }
        .onFailure { error.value = describeError(it) }
    // This runs after both success and failure. A success never clears an earlier error.
    resending.value = false
}
