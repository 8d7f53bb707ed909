/*
 * Keeps one Matrix login for the app and publishes it as a state flow. The flow starts at Loading;
 * init restores the SDK's last authenticated session, and the state becomes Active or LoggedOut.
 * Login and registration clean up the server and user input, run the SDK wizards on the IO
 * dispatcher, save the password in SecureStore and then activate the session. Activation opens the
 * session, starts sync and runs the key backup in the background. Registration goes through simple
 * stages itself. When email is required it pauses and returns a PendingEmailRegistration, which
 * the caller polls until the user confirms the address.
 */
package com.evvetix.app

import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.registration.RegisterThreePid
import org.gallarel.android.sdk.api.auth.registration.RegistrationResult
import org.gallarel.android.sdk.api.auth.registration.RegistrationWizard
import org.gallarel.android.sdk.api.auth.registration.Stage
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.session.Session

/** Держит матрикс-сессию и её состояние. */
object MatrixSession {

    /**
     * Loading lasts until the restore started by init finishes. Active carries the session that
     * activate opened and started syncing.
     */
    sealed interface State {
        data object Loading : State
        data object LoggedOut : State
        data class Active(val session: Session) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state

    /**
     * With a SupervisorJob, a failed background backup or restore does not cancel the other
     * coroutines launched in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val DEVICE_NAME = "СИМУРАН (${Build.MODEL})"

    fun init() {
        scope.launch { restore() }
    }

    /**
     * If there is no last session, or reading it or activating it fails, the state ends as
     * LoggedOut.
     */
    private fun restore() {
        val auth = App.instance.matrix.authenticationService()
        val last = runCatching { auth.lastAuthenticatedSession }.getOrNull()
        if (last == null) {
            _state.value = State.LoggedOut
            return
        }
        runCatching { activate(last) }.onFailure { _state.value = State.LoggedOut }
    }

    /**
     * The state becomes Active before the key backup starts. The backup is launched in the scope,
     * so login and registration return without waiting for it. The stored password can be null
     * when nothing is saved for this user.
     */
    private fun activate(session: Session) {
        if (session.isOpenable) session.open()
        session.syncService().startSync(true)
        _state.value = State.Active(session)
        val stored = SecureStore.password(App.instance, session.myUserId)
        scope.launch { KeyBackup.ensure(session, stored) }   // фоном
    }

    /** Нормализует адрес сервера и проверяет его через ServerProbe. */
    suspend fun checkServer(homeServer: String): ServerInfo = withContext(Dispatchers.IO) {
        ServerProbe.probe(normalizeHomeServer(homeServer))
    }

    suspend fun login(homeServer: String, user: String, password: String): Session = withContext(Dispatchers.IO) {
        val hs = normalizeHomeServer(homeServer)
        val auth = App.instance.matrix.authenticationService()
        // The login flow is fetched for this server first, so that the login wizard works against
        // it.
        auth.getLoginFlow(connectionConfig(hs))
        val session = auth.loginWizard.login(
            login = normalizeLogin(user),
            password = password,
            initialDeviceName = DEVICE_NAME,
        )
        // The password is saved under the user ID the server returned, before activate reads it
        // back for the key backup.
        SecureStore.savePassword(App.instance, session.myUserId, password)
        activate(session)
        session
    }

    /** Начинает регистрацию; если сервер требует email, возвращает AwaitingEmail. */
    suspend fun beginRegister(
        homeServer: String,
        username: String,
        displayName: String,
        password: String,
        email: String,
    ): RegisterOutcome = withContext(Dispatchers.IO) {
        val hs = normalizeHomeServer(homeServer)
        val localpart = normalizeLocalpart(username)
        val auth = App.instance.matrix.authenticationService()
        auth.cancelPendingLoginOrRegistration()   // сбрасываем прежний незавершённый вход или регистрацию

        auth.getLoginFlow(connectionConfig(hs))
        val wizard = auth.registrationWizard
        // The account is created with the cleaned localpart. finishRegistration returns null when
        // the server still needs an email stage.
        val first = wizard.createAccount(localpart, password, DEVICE_NAME)
        when (val result = finishRegistration(wizard, first, displayName.trim(), password, stopOnEmail = true)) {
            null -> {
                if (email.isBlank()) {
                    throw IllegalArgumentException("Этот сервер требует подтверждение email при регистрации")
                }
                // A 401 from adding the email counts as "waiting for confirmation", not as an
                // error. Any other failure is thrown to the caller.
                runCatching { wizard.addThreePid(RegisterThreePid.Email(email.trim())) }
                    .onFailure { if (!isEmailPending(it)) throw it }
                // The wizard, display name and password are kept so the registration can be
                // finished after the user confirms the email.
                RegisterOutcome.AwaitingEmail(PendingEmailRegistration(wizard, displayName.trim(), password), email.trim())
            }
            else -> RegisterOutcome.Active(result)
        }
    }

    /** Выходит из матрикс-аккаунта. */
    suspend fun logout() {
        // The session is read before switching to the IO dispatcher. The state becomes LoggedOut
        // even when no session was active.
        val session = (_state.value as? State.Active)?.session
        withContext(Dispatchers.IO) {
            if (session != null) {
                // перед выходом сохраняем ключи истории на сервере
                val password = SecureStore.password(App.instance, session.myUserId)
                // The backup runs before clearUser, because clearing removes the password the
                // backup needs.
                if (password != null) KeyBackup.ensure(session, password)
                SecureStore.clearUser(App.instance, session.myUserId)
                // Sign-out and close errors are ignored, so the local logout always completes.
                runCatching { session.signOutService().signOut(true, true) }
                runCatching { session.close() }
            }
        }
        _state.value = State.LoggedOut
    }

    /** Отменяет незавершённый вход или регистрацию. */
    suspend fun cancelPendingRegistration(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            App.instance.matrix.authenticationService().cancelPendingLoginOrRegistration()
        }
    }

    /** Сохраняет пароль и включает резервную копию ключей. */
    suspend fun enableHistoryProtection(password: String) {
        // Does nothing when no session is active.
        val session = (_state.value as? State.Active)?.session ?: return
        SecureStore.savePassword(App.instance, session.myUserId, password)
        KeyBackup.ensure(session, password)
    }

    /**
     * Запускает резервную копию ключей с сохранённым паролем. false, если нет активной сессии или сохранённого пароля.
     */
    suspend fun recoverHistory(): Boolean {
        val session = (_state.value as? State.Active)?.session ?: return false
        val password = SecureStore.password(App.instance, session.myUserId) ?: return false
        return KeyBackup.ensure(session, password)
    }

    fun hasStoredPassword(userId: String): Boolean = SecureStore.password(App.instance, userId) != null

    /** Сохраняет проверенный пароль вместо прежнего. */
    fun replacePassword(userId: String, password: String) = SecureStore.savePassword(App.instance, userId, password)

    class PendingEmailRegistration(
        private val wizard: RegistrationWizard,
        private val displayName: String,
        private val password: String,
    ) {
        /** Возвращает готовую сессию после подтверждения email; null означает, что email ещё не подтверждён. */
        suspend fun checkValidated(): Session? = withContext(Dispatchers.IO) {
            // A 401 means the email is not confirmed yet, so the result is null. Any other error
            // is thrown. On success, the remaining stages are finished with stopOnEmail still on,
            // so an email stage that is still missing also gives null.
            val result = runCatching {
                wizard.checkIfEmailHasBeenValidated(EMAIL_POLL_DELAY_MS)
            }.getOrElse {
                if (!isEmailPending(it)) throw it
                return@withContext null
            }
            finishRegistration(wizard, result, displayName, password, stopOnEmail = true)
        }

        suspend fun resend() = withContext(Dispatchers.IO) {
            // As with adding the email, a 401 here is ignored and other failures are thrown.
            runCatching { wizard.sendAgainThreePid() }.onFailure { if (!isEmailPending(it)) throw it }
            Unit
        }
    }

    sealed interface RegisterOutcome {
        data class Active(val session: Session) : RegisterOutcome
        data class AwaitingEmail(val pending: PendingEmailRegistration, val email: String) : RegisterOutcome
    }

    /** Проходит шаги Dummy и Terms, на прочих бросает ошибку. null — если stopOnEmail и сервер ждёт email. */
    private suspend fun finishRegistration(
        wizard: RegistrationWizard,
        initial: RegistrationResult,
        displayName: String,
        password: String,
        stopOnEmail: Boolean,
    ): Session? {
        var result = initial
        // Limits the loop to at most eight stage calls. The check reads the value before
        // decrementing it, so passes with 8 down to 1 go through and the ninth pass, which sees 0,
        // throws.
        var safetyBudget = 8
        while (result is RegistrationResult.FlowResponse) {
            if (safetyBudget-- <= 0) {
                throw IllegalStateException("Сервер не завершил регистрацию")
            }
            val missing = result.flowResult.missingStages
            // Email is looked for anywhere in the missing list, before the first stage is picked.
            // An email stage in any position therefore stops the loop.
            if (stopOnEmail && missing.any { it is Stage.Email }) return null
            // A flow response that lists no missing stages is treated as a registration that did
            // not finish.
            val next = missing.firstOrNull() ?: throw IllegalStateException("Сервер не завершил регистрацию")
            result = when (next) {
                is Stage.Dummy -> wizard.dummy()
                is Stage.Terms -> wizard.acceptTerms()
                is Stage.Email -> throw IllegalStateException("Подтверждение email ещё не выполнено")
                is Stage.ReCaptcha,
                is Stage.Msisdn,
                is Stage.Other -> throw unsupportedStage(next)
            }
        }
        // Only a Success result carries a session. Any other result type ends with an error.
        val session = (result as? RegistrationResult.Success)?.session
            ?: throw IllegalStateException("Регистрация не завершена")
        // The password is saved before activate, so the background backup can find it.
        SecureStore.savePassword(App.instance, session.myUserId, password)
        activate(session)
        // The display name is set after the session is active. A failure here does not fail the
        // registration.
        if (displayName.isNotBlank()) {
            runCatching { session.profileService().setDisplayName(session.myUserId, displayName) }
        }
        return session
    }

    /**
     * The email stage is treated as pending when either server error form carries HTTP 401.
     */
    private fun isEmailPending(error: Throwable): Boolean {
        return (error is Failure.ServerError && error.httpCode == 401) ||
            (error is Failure.OtherServerError && error.httpCode == 401)
    }

    private fun unsupportedStage(stage: Stage): IllegalStateException {
        // finishRegistration only passes ReCaptcha, Msisdn or Other. The remaining cases fall back
        // to a generic label so the when stays exhaustive.
        val name = when (stage) {
            is Stage.ReCaptcha -> "reCAPTCHA"
            is Stage.Msisdn -> "подтверждение телефона"
            is Stage.Other -> "«${stage.type}»"
            is Stage.Email,
            is Stage.Dummy,
            is Stage.Terms -> "дополнительный шаг"
        }
        return IllegalStateException(
            "Сервер требует $name при регистрации, приложение это не поддерживает. " +
                "Завершите регистрацию в веб-клиенте Element, затем войдите здесь."
        )
    }

    private fun connectionConfig(url: String): HomeServerConnectionConfig =
        HomeServerConnectionConfig.Builder().withHomeServerUri(url).build()

    /** Убирает завершающий / и добавляет https://, если схема не указана. */
    private fun normalizeHomeServer(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        return if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) trimmed else "https://$trimmed"
    }

    private fun normalizeLogin(raw: String): String {
        val login = raw.trim()
        // A login with a colon gets an @ in front: "alice:example.org" becomes
        // "@alice:example.org". A bare "alice" is sent as is.
        return if (login.contains(':') && !login.startsWith("@")) "@$login" else login
    }

    /** Допустимые символы localpart: a-z, 0-9, ., _, =, +, /, - */
    private fun normalizeLocalpart(raw: String): String {
        // Example: "@Alice:example.org" becomes "alice". An input like ":x" leaves an empty
        // localpart, which is rejected.
        val localpart = raw.trim()
            .removePrefix("@")
            .substringBefore(":")
            .lowercase()
        if (localpart.isEmpty() || !localpart.matches(LOCALPART_PATTERN)) {
            throw IllegalArgumentException("Логин может содержать только латинские буквы, цифры и символы . _ - = + /")
        }
        return localpart
    }

    private val LOCALPART_PATTERN = Regex("^[a-z0-9._=+/-]+$")
    /**
     * The delay in milliseconds passed to the wizard's email validation check in checkValidated.
     */
    private const val EMAIL_POLL_DELAY_MS = 3_000L
}
