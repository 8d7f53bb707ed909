/*
 * Clears the user's stored call session in SecureStore, then sets loading and authBusy, nulls the
 * in-memory session and increments attempt.
 */
package com.evvetix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evvetix.app.SecureStore

/**
 * Drop the cached session and re-run the auth pipeline.
 */
internal fun clearElementCallSessionAndRetry(
    context: Context,
    userId: String,
    loading: MutableState<Boolean>,
    authBusy: MutableState<Boolean>,
    callSession: MutableState<ElementCallSession?>,
    attempt: MutableState<Int>
) {
    SecureStore.clearElementCallSession(context.applicationContext, userId)
    loading.value = true
    authBusy.value = true
    callSession.value = null
    // attempt changes last, after both the stored session and the in-memory session are gone.
    attempt.value++
}
