/*
 * Signs in through ElementCallAuth with the typed password and maps the result onto the screen's
 * state holders.
 */
package com.evvetix.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

// ─── (Re)authentication ──────────────────────────────────────────────────────

/**
 * Sign in to the homeserver with the typed password and update the screen state
 * with the result: a ready session, or an error message for the password prompt.
 */
internal suspend fun signInElementCall(
    context: Context, homeServer: String, userId: String, typed: String,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    askPassword: MutableState<Boolean>,
    authRetried: MutableState<Boolean>,
    callSession: MutableState<ElementCallSession?>,
    failure: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    // Only a Failure writes passwordError, and it leaves the prompt open and the password field
    // unchanged.
    when (val s = ElementCallAuth.signIn(context.applicationContext, homeServer, userId, typed)) {
        is ElementCallAuth.Result.Ready -> {
            // On success the typed password is wiped from state, the prompt and its error are
            // dismissed, and authRetried resets.
            password.value = ""; passwordError.value = null; askPassword.value = false; authRetried.value = false
            // loading is set to true, not false, together with the new session, and any earlier
            // failure is cleared.
            callSession.value = s.session; failure.value = null; loading.value = true
        }
        // NeedsPassword changes no state, so the prompt stays as it was.
        ElementCallAuth.Result.NeedsPassword -> Unit
        is ElementCallAuth.Result.Failure -> passwordError.value = s.message
    }
}
