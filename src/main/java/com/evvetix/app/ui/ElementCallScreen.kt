/*
 * Renders a full-screen call for one Matrix room: it obtains a call session for the signed-in
 * user, asks for microphone and camera access, and then hosts the call page in a web view. Each
 * piece of screen state is held both as a MutableState object and as a delegated var. The body
 * reads the var directly, while helper composables and suspend functions get the object so they
 * can write it. Incrementing the attempt counter is the one way to rerun authentication. The
 * password dialog and the recording dialogs are drawn after the scaffold and are driven by the
 * same shared state. The second ElementCallScreen(onClose, roomUrl) signs in with stored credentials or
 * as a guest and shows an ElementCallWebEngine; the failure panel, the call web view with its boot
 * watch and the session injection into the page HTML follow.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.evvetix.app.BuildConfig
import com.evvetix.app.CallRecorder
import com.evvetix.app.CallRecordingService
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.gallarel.android.sdk.api.session.Session

/**
 * Takes the Matrix session for the homeserver URL and user id, and the room id to build the call
 * URL. onClose serves both the navigation icon and dismissing the password dialog before any call
 * session exists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElementCallScreen(session: Session, roomId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until authentication returns Ready or a helper holding this state fills it; the
    // body picks its branch largely from this value.
    val callSessionState = remember { mutableStateOf<ElementCallSession?>(null) }
    var callSession by callSessionState
    // Starts true, so the first frame shows the connecting spinner and not the generic failure
    // panel, which would otherwise appear before the authentication effect has run.
    val authBusyState = remember { mutableStateOf(true) }
    var authBusy by authBusyState
    var authError by remember { mutableStateOf<String?>(null) }
    val askPasswordState = remember { mutableStateOf(false) }
    var askPassword by askPasswordState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val passwordErrorState = remember { mutableStateOf<String?>(null) }
    var passwordError by passwordErrorState
    // Here the value matters only as an effect key: each increment cancels the running
    // authentication effect and launches a new one.
    val attemptState = remember { mutableStateOf(0) }
    var attempt by attemptState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    // Starts true; the web view callback and the retry paths change it, and while it is true a
    // spinner covers the page.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Один авто-ретрай с переполучением токена; повторно не зацикливаемся.
    val authRetriedState = remember { mutableStateOf(false) }
    var authRetried by authRetriedState
    // The permission check runs once inside remember, so recomposition does not query it again;
    // later changes come only from the permission launcher or from code given this state object.
    val micAllowedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var micAllowed by micAllowedState
    val cameraAllowedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var cameraAllowed by cameraAllowedState

    // Запись конференции (после согласия на MediaProjection).
    val recState = CallRecorder.state.collectAsStateWithLifecycle()
    val recordedFileState = remember { mutableStateOf<File?>(null) }
    var recordedFile by recordedFileState
    val recordErrorState = remember { mutableStateOf<String?>(null) }
    var recordError by recordErrorState
    val projectionManager = remember {
        context.getSystemService(MediaProjectionManager::class.java)
    }
    // The recording service starts only when the consent result is RESULT_OK and the Intent data
    // is present; any other outcome stores a message that opens the error dialog at the end of the
    // screen.
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            CallRecordingService.start(context, result.resultCode, data)
        } else {
            recordError = "Запись конференции не разрешена"
        }
    }

    // Remembered per Session instance, so a different session recomputes it; userId is read again
    // on every composition.
    val homeServer = remember(session) { session.sessionParams.homeServerUrlBase }
    val userId = session.myUserId
    // The result map holds only the permissions that were requested, so a missing key keeps the
    // old flag. For example, if only CAMERA was asked for, RECORD_AUDIO is absent and micAllowed
    // stays as it was.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        micAllowed = granted[Manifest.permission.RECORD_AUDIO] ?: micAllowed
        cameraAllowed = granted[Manifest.permission.CAMERA] ?: cameraAllowed
    }

    // При входе запрашиваем микрофон и камеру, если их ещё нет.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on each
        // recomposition.
        if (!micAllowed || !cameraAllowed) requestCallPermissions(permissionLauncher, micAllowedState, cameraAllowedState)
    }

    // Получаем сессию Element Call; заново при смене комнаты или новой попытке.
    LaunchedEffect(roomId, attempt) {
        // Raising busy and clearing the old error before the suspend call makes every new attempt
        // show the spinner, including retries from the last failure panel.
        authBusy = true
        authError = null
        // roomId serves only as a restart key; the request itself uses just the homeserver and
        // user id. NeedsPassword and Failure both leave callSession null and differ only in
        // opening the dialog or storing the message.
        when (val res = ElementCallAuth.obtain(context.applicationContext, homeServer, userId)) {
            is ElementCallAuth.Result.Ready -> {
                callSession = res.session
                authBusy = false
            }
            ElementCallAuth.Result.NeedsPassword -> {
                authBusy = false
                askPassword = true
            }
            is ElementCallAuth.Result.Failure -> {
                authBusy = false
                authError = res.message
            }
        }
    }

    // Trailing slashes are trimmed so that appending "/room" gives exactly one slash.
    val base = remember { ElementCallDefaults.ELEMENT_CALL_URL.trimEnd('/') }
    // The room id is percent-encoded into the query after the fragment marker. Uri.encode keeps
    // letters, digits and '!', so "!abc:hs" becomes "!abc%3Ahs".
    val roomUrl = remember(roomId) { "$base/room/#/?roomId=" + Uri.encode(roomId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ElementCallScreenTitle(recState = recState) },
                navigationIcon = { ElementCallScreenNavigation(onClose = onClose) },
                actions = {
                    ElementCallTopBarActions(
                        recState = recState,
                        context = context,
                        projectionManager = projectionManager,
                        projectionLauncher = projectionLauncher,
                        recordedFile = recordedFileState,
                        recordError = recordErrorState,
                        callSession = callSessionState,
                        failure = failureState,
                        loading = loadingState,
                        authBusy = authBusyState,
                        authRetried = authRetriedState,
                        attempt = attemptState,
                    ).run { invoke() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Copied into locals because delegated state properties cannot be smart-cast; the
            // locals let the branches below use them as non-null.
            val currentSession = callSession
            val currentFailure = failure
            // Branch order sets priority: a stored failure hides everything, then a session with
            // the microphone shows the call, a session without it asks for permission, busy shows
            // the spinner, and anything else shows the auth error. While the password dialog is
            // open none of the earlier conditions hold, so that last panel lies under it.
            when {
                // Retry resets all call state, including the one-time auto-retry flag, then
                // increments attempt so the effect requests a fresh session.
                currentFailure != null -> FailurePanel(
                    message = currentFailure,
                    onRetry = {
                        failure = null
                        loading = true
                        authRetried = false
                        callSession = null
                        attempt++
                    },
                    onSecondary = OpenRoomInBrowserAction(context, roomUrl),
                )
                // The overlay below tracks loading as reported by the web view, and onFailure
                // routes page errors into the top-priority failure branch.
                currentSession != null && micAllowed -> {
                    CallWebView(
                        auth = currentSession,
                        base = base,
                        roomUrl = roomUrl,
                        onLoading = { loading = it },
                        onFailure = { failure = it },
                        onAuthRejected = {
                            // Если токен уже переполучали и он снова не принят —
                            // не зацикливаемся, а показываем ошибку.
                            if (authRetried) {
                                failure = "Элемент-звонок не принял сессию аккаунта. " +
                                    "Попробуйте войти в конференцию ещё раз."
                            } else {
                                authRetried = true
                                // Переполучаем токен заново.
                                scope.launch {
                                    // Launched in the remembered scope, so the coroutine is
                                    // cancelled if the screen leaves composition while the token
                                    // is being fetched again.
                                    clearElementCallSessionAndRetry(
                                        context = context,
                                        userId = userId,
                                        loading = loadingState,
                                        authBusy = authBusyState,
                                        callSession = callSessionState,
                                        attempt = attemptState,
                                    )
                                }
                            }
                        },
                    )
                    // Placed after the web view inside the same Box, so the spinner is layered on
                    // top of the page.
                    if (loading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // Есть сессия Element Call, но нет RECORD_AUDIO: не поднимаем WebView.
                // Камера не обязательна.
                currentSession != null -> FailurePanel(
                    message = "Для конференции нужен доступ к микрофону. Разрешите его в системном запросе или в настройках приложения.",
                    onRetry = RequestCallPermissionsAction(permissionLauncher, micAllowedState, cameraAllowedState),
                    onSecondary = OpenRoomInBrowserAction(context, roomUrl),
                )
                // Reached only while there is no session and no failure, that is, during the
                // authentication effect.
                authBusy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text("Подключаюсь к конференции…")
                    }
                }
                else -> FailurePanel(
                    message = authError ?: "Не удалось войти в конференцию",
                    onRetry = { attempt++ },
                )
            }
        }
    }

    // Dismissing or cancelling closes the whole screen only when no call session exists, since
    // nothing else could be shown.
    if (askPassword) {
        AlertDialog(
            onDismissRequest = {
                askPassword = false
                if (callSession == null) onClose()
            },
            confirmButton = {
                TextButton(
                    enabled = password.isNotBlank(),
                    onClick = {
                        val typed = password
                        scope.launch {
                            // The password is read into typed at click time, before the coroutine
                            // starts, so edits made after the click do not change what is
                            // submitted; every state the submission may need to update is passed
                            // in.
                            signInElementCall(
                                context = context,
                                homeServer = homeServer,
                                userId = userId,
                                typed = typed,
                                password = passwordState,
                                passwordError = passwordErrorState,
                                askPassword = askPasswordState,
                                authRetried = authRetriedState,
                                callSession = callSessionState,
                                failure = failureState,
                                loading = loadingState,
                            )
                        }
                    },
                ) { Text("Войти") }
            },
            dismissButton = {
                TextButton(onClick = { askPassword = false; if (callSession == null) onClose() }) {
                    Text("Отмена")
                }
            },
            title = { Text("Вход в аккаунт") },
            text = {
                Column {
                    Text(
                        "Для входа в конференцию под вашим именем нужен пароль " +
                            "от аккаунта. Он сохранится на устройстве в зашифрованном виде.",
                    )
                    Spacer(Modifier.height(12.dp))
                    // Each edit clears the previous error so a stale message disappears as the
                    // user types; the visual transformation only masks the display, not the stored
                    // value.
                    OutlinedTextField(
                        value = password,
                        onValueChange = {
                            password = it
                            passwordError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        label = { Text("Пароль") },
                    )
                    // The spacer and error text appear only while an error is set.
                    passwordError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // Диалог после записи: открыть файл или закрыть.
    recordedFile?.let { file ->
        AlertDialog(
            onDismissRequest = { recordedFile = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        openRecordedFile(context, file)
                        recordedFile = null
                    },
                ) { Text("Открыть") }
            },
            dismissButton = {
                TextButton(onClick = { recordedFile = null }) { Text("Закрыть") }
            },
            title = { Text("Запись сохранена") },
            text = {
                Column {
                    // This dialog appears whenever recordedFile is non-null. Only the top-bar
                    // actions receive that state in this screen, and both Open and Close reset it
                    // to null.
                    Text(
                        "Записан звук конференции.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = file.absolutePath,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }

    // Shown while recordError holds text, set here when screen-capture consent is refused or by
    // the top-bar actions; any dismissal clears it.
    recordError?.let { msg ->
        AlertDialog(
            onDismissRequest = { recordError = null },
            confirmButton = { TextButton(onClick = { recordError = null }) { Text("Понятно") } },
            title = { Text("Запись не запущена") },
            text = { Text(msg) },
        )
    }
}

// Заголовок: «Конференция» или идущая запись с её длительностью.
@Composable
private fun ElementCallScreenTitle(recState: State<CallRecorder.State>) {
    val rec = recState.value
    Text(if (rec.active) "● Запись ${formatDuration(rec.seconds)}" else "Конференция")
}

@Composable
private fun ElementCallScreenNavigation(onClose: () -> Unit) {
    IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
}

/**
 * Embedded Element call (Element Call in a WebView).
 *
 * On entry the user is logged in (with stored credentials or as a newly created guest user).
 * The session's access token is then passed to the WebView so Element is logged in & starts the call.
 */
@Composable
fun ElementCallScreen(
    onClose: () -> Unit,
    roomUrl: String = ElementCallClient.PUBLIC_ROOM_URL,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Looked up once per composition; the safe cast leaves null when the service is unavailable,
    // and toggleRecording checks for that before asking for consent.
    val projectionManager = remember {
        context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
    }

    // Session of the logged-in Element user.
    var callSession by remember { mutableStateOf<ElementCallSession?>(null) }

    // Password prompt.
    var authBusy by remember { mutableStateOf(false) }
    // authError holds a failed password login and passwordError an empty input; the dialog shows
    // passwordError first when both are set.
    var authError by remember { mutableStateOf<String?>(null) }
    var askPassword by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }

    // Bumped to re-run the login (Retry button).
    var attempt by remember { mutableStateOf(0) }
    // A non-null failure outranks loading and session in the screen's when, so the failure panel
    // replaces everything else.
    var failure by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner before the login effect has run.
    var loading by remember { mutableStateOf(true) }
    // Set by the dialog's confirm button; after that, a provisioned login that fails in the effect
    // goes to the failure panel instead of reopening the dialog.
    var authRetried by remember { mutableStateOf(false) }

    // Seeded from the current grant and afterwards changed only by the permission launcher's
    // callback.
    var micAllowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var cameraAllowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The result holds only the permissions that were requested. For example, if the microphone
    // was already granted, only CAMERA is asked for, the map has no RECORD_AUDIO key, and
    // micAllowed stays true.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        result[Manifest.permission.RECORD_AUDIO]?.let { micAllowed = it }
        result[Manifest.permission.CAMERA]?.let { cameraAllowed = it }
    }

    // Conference recording.
    val recState by CallRecorder.state.collectAsState()
    // Keeps the last saved file until a later stop returns another non-null file.
    var recordedFile by remember { mutableStateOf<File?>(null) }
    var recordError by remember { mutableStateOf<String?>(null) }

    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // A cancelled consent or a missing data Intent does nothing, so any earlier recordError
        // stays visible.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            recordError = null
            // Passes the consent's result code and data Intent to the service, which starts the
            // recording.
            CallRecordingService.start(context, result.resultCode, data)
        }
    }

    // Stops an active recording, otherwise asks for the screen capture consent (Android 10+).
    fun toggleRecording() {
        // Reads the collected recorder state when the button is pressed, so the same button both
        // starts and stops.
        if (recState.active) {
            // The recorder is stopped before the service. A null result leaves the previous
            // recordedFile shown.
            val saved = CallRecorder.stop()
            CallRecordingService.stop(context)
            if (saved != null) recordedFile = saved
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && projectionManager != null) {
            // Exceptions thrown while launching, such as no activity handling the intent, become
            // recordError, with a fixed text when the exception has no message.
            runCatching {
                projectionLauncher.launch(projectionManager.createScreenCaptureIntent())
            }.onFailure {
                recordError = it.message ?: "Не удалось запросить запись"
            }
        } else {
            recordError = "Запись звука конференции поддерживается на Android 10 и новее"
        }
    }

    // Asks only for permissions not yet held and launches nothing when both are granted.
    fun requestCallPermissions() {
        val missing = buildList {
            if (!micAllowed) add(Manifest.permission.RECORD_AUDIO)
            if (!cameraAllowed) add(Manifest.permission.CAMERA)
        }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    // Keyed on Unit, so it runs once when the screen enters composition and is not repeated by
    // Retry.
    LaunchedEffect(Unit) { requestCallPermissions() }

    // Log in when "attempt" changes.
    LaunchedEffect(attempt) {
        loading = true
        failure = null

        // When a session already exists, for example from the password dialog, the effect only
        // clears failure and loading.
        if (callSession == null) {
            when {
                // The branches are checked in order: signed-in credentials, then provisioned ones,
                // then a new guest.
                ElementCallCredentialsStore.hasSignedInCredentials(context) -> {
                    // A failure on this path shows the failure panel and never opens the password
                    // dialog.
                    val session = ElementCallCredentialsStore.login(context).getOrNull()
                    if (session == null) {
                        failure = "Не удалось подключиться к серверу. Проверьте изменённые данные и попробуйте снова."
                    } else {
                        callSession = session
                    }
                }

                // The first failure opens the password dialog while the session stays null, so the
                // spinner remains under the dialog. Once authRetried is set, a failure goes to the
                // panel.
                ElementCallCredentialsStore.hasProvisionedCredentials(context) -> {
                    // Pre-provisioned login. If it fails, the user is asked for a new password.
                    ElementCallCredentialsStore.login(context)
                        .onSuccess { callSession = it }
                        .onFailure {
                            if (authRetried) {
                                failure = it.message ?: "Не удалось войти в Element"
                            } else {
                                // Resets the busy flag and the old error so the dialog opens in
                                // its idle state.
                                authBusy = false
                                authError = null
                                askPassword = true
                            }
                        }
                }

                else -> {
                    // On success this yields the configuration whose account and homeserver URLs
                    // are used for the guest login.
                    val configured = runCatching {
                        ElementCallConfig.assertConfigured()
                    }.getOrElse {
                        failure = it.message ?: "Ошибка конфигурации"
                        loading = false
                        // Returning early skips the final loading = false, which is why loading is
                        // cleared just above.
                        return@LaunchedEffect
                    }

                    // Create a guest user and log in as it.
                    runCatching {
                        // Any exception thrown while creating or logging in the guest becomes the
                        // failure message.
                        ElementCallClient.createGuestAndLogin(
                            accountBaseUrl = configured.accountBaseUrl,
                            matrixHomeserverUrl = configured.matrixHomeserverUrl,
                        )
                    }.onSuccess {
                        callSession = it
                    }.onFailure { e ->
                        failure = e.message ?: "Ошибка создания входа в Element"
                    }
                }
            }
        }
        // Reached by every path except the early return on a configuration error.
        loading = false
    }

    // Copies the delegated state into locals so the when branches can smart-cast them to non-null.
    val currentFailure = failure
    val session = callSession
    when {
        currentFailure != null -> FailurePanel(
            message = currentFailure,
            onRetry = { attempt++ },
            onSecondary = OpenInBrowserAction(context, roomUrl),
        )

        // A null session alone also shows the spinner, which covers waiting on the password
        // dialog.
        loading || session == null -> Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(
                    "Подключаемся к Element…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        else -> {
            // Create the Element Call web engine.
            val elementEngine = remember(session) {
                // Remembered per session, so a new session builds a new engine. The homeserver URL
                // falls back to ElementCallDefaults before being passed through normalizeServerUrl.
                ElementCallWebEngine(
                    context = context,
                    roomUrl = roomUrl,
                    matrixAccessToken = session.matrixAccessToken,
                    deviceId = session.deviceId,
                    matrixServerUrl = normalizeServerUrl(
                        session.matrixHomeserverUrl ?: ElementCallDefaults.MATRIX_HOMESERVER_URL,
                    ),
                )
            }

            // Release the engine on disposal.
            DisposableEffect(elementEngine) { onDispose { elementEngine.destroy() } }

            // The control column is declared after the WebView, so it is drawn on top of it at the
            // top-right corner.
            Box(modifier = Modifier.fillMaxSize()) {
                // Show the web view.
                ElementCallWebView(engine = elementEngine, modifier = Modifier.fillMaxSize())

                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    TextButton(onClick = { toggleRecording() }) {
                        // The label follows recState.active and switches as soon as the recorder
                        // state changes.
                        Text(if (recState.active) "Остановить запись" else "Записать")
                    }
                    recordedFile?.let {
                        Text(it.name, style = MaterialTheme.typography.bodySmall)
                    }
                    recordError?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn over whichever branch the when above shows, usually the spinner.
    if (askPassword) {
        AlertDialog(
            onDismissRequest = {
                askPassword = false
                if (callSession == null) onClose() // nothing was logged in - just close.
            },
            confirmButton = {
                TextButton(
                    enabled = !authBusy,
                    onClick = {
                        if (password.isBlank()) {
                            // isBlank rejects input made only of whitespace, but a non-blank
                            // password is sent exactly as typed.
                            passwordError = "Введите пароль"
                        } else {
                            passwordError = null
                            authError = null
                            // While busy, both the button and the field are disabled, so a second
                            // login cannot start while one is in flight.
                            authBusy = true
                            authRetried = true
                            // The scope comes from rememberCoroutineScope and is cancelled when
                            // the screen leaves composition.
                            scope.launch {
                                ElementCallCredentialsStore.login(context, password)
                                    .onSuccess {
                                        // Setting the session makes the screen's when show the
                                        // call directly, without rerunning the login effect.
                                        callSession = it
                                        askPassword = false
                                    }
                                    .onFailure { e ->
                                        authError = e.message ?: "Не удалось войти в Element"
                                    }
                                // Cleared after either outcome, so after a failure the user can
                                // edit the password and try again.
                                authBusy = false
                            }
                        }
                    },
                ) { Text("Войти") }
            },
            title = { Text("Пароль Element") },
            text = {
                Column {
                    OutlinedTextField(
                        value = password,
                        onValueChange = {
                            password = it
                            passwordError = null
                        },
                        label = { Text("Пароль") },
                        singleLine = true,
                        enabled = !authBusy,
                        isError = passwordError != null,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    (passwordError ?: authError)?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Centred error text with a Retry button; the open-in-browser button is shown only when
 * onSecondary is non-null.
 */
@Composable
private fun FailurePanel(
    message: String,
    onRetry: () -> Unit,
    onSecondary: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // The icon has no content description because the text beside it labels the button.
        Button(onClick = onRetry) { Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(6.dp)); Text("Повторить") }
        if (onSecondary != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onSecondary) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null)
                Spacer(Modifier.width(6.dp))
                Text("Открыть в браузере")
            }
        }
    }
}

/**
 * Reports loading state, failure text and rejected auth back to the caller through the three
 * callbacks; every piece of state below is remembered, so it survives recomposition.
 */
@Composable
internal fun CallWebView(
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
    // Version of the WebView engine, shown in the boot failure message.
    val webViewVersion = remember { AtomicReference("") }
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
                recentConsole, webViewVersion, pageGen,
            )
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
                    Log.d(TAG,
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
                override fun onPermissionRequest(request: PermissionRequest) {
                    // Deny when a requested capture lacks its runtime permission;
                    // otherwise grant everything requested.
                    val wantsCam = request.resources.contains(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    )
                    val wantsMic = request.resources.contains(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    )
                    val hasCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED
                    val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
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
internal fun watchBoot(
    disposed: AtomicBoolean,
    pageGen: AtomicInteger,
    recentConsole: ArrayDeque<String>,
    onFailure: (String) -> Unit,
    webViewVersion: AtomicReference<String>,
    view: WebView,
    generation: Int,
    attempt: Int,
) {
    // Example: a check scheduled with generation 3 after pageGen has moved to 4 returns here
    // without running any script.
    if (disposed.get() || pageGen.get() != generation) return
    view.evaluateJavascript(BOOT_STATE_JS) { v ->
        watchBootResult(disposed, pageGen, generation, attempt, recentConsole, onFailure, webViewVersion, view, v)
    }
}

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
    webViewVersion: AtomicReference<String>,
    view: WebView,
    result: String?,
) {
    // Surrounding quotes are stripped before parsing, so "\"3\"" gives 3, while null or
    // non-numeric text gives 0 and counts as not yet started.
    val rootNodeCount = result?.trim('"')?.toIntOrNull() ?: 0
    // A positive count, a disposed screen or a newer page generation ends the chain without any
    // callback.
    if (rootNodeCount <= 0 && !disposed.get() && pageGeneration.get() == generation) {
        // Ещё не запустилось: повторяем проверку, после лимита попыток
        // показываем ошибку с версией движка и последними сообщениями консоли.
        if (attempt >= BOOT_CHECK_ATTEMPTS) {
            // At most the last 8 console lines are joined, and a blank tail switches the message
            // to the no-errors text.
            val tail = consoleTail.takeLast(8).joinToString("\n")
            val engine = webViewVersion.get().ifBlank { "неизвестен" }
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
                {
                    watchBoot(
                        disposed, pageGeneration, consoleTail, onFailure, webViewVersion, view, generation, attempt + 1,
                    )
                },
                BOOT_CHECK_INTERVAL_MS,
            )
        }
    }
}

/** Загружает HTML страницы и вставляет после <head> скрипт с сессией. null — если подставить не удалось. */
internal fun injectSession(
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
