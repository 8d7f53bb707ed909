/*
 * Renders a full-screen call for one Matrix room: it obtains a call session for the signed-in
 * user, asks for microphone and camera access, and then hosts the call page in a web view. Each
 * piece of screen state is held both as a MutableState object and as a delegated var. The body
 * reads the var directly, while helper composables and suspend functions get the object so they
 * can write it. Incrementing the attempt counter is the one way to rerun authentication. The
 * password dialog and the recording dialogs are drawn after the scaffold and are driven by the
 * same shared state.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvetix.app.CallRecorder
import com.evvetix.app.CallRecordingService
import java.io.File
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session

/**
 * Takes the Matrix session for the homeserver URL and user id, and the room id to build the call
 * URL. onClose serves both the navigation icon and dismissing the password dialog before any call
 * session exists.
 */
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
    val base = remember { "https://meet.example".trimEnd('/') }
    // The room id is percent-encoded into the query after the fragment marker. Uri.encode keeps
    // letters, digits and '!', so "!abc:hs" becomes "!abc%3Ahs".
    val roomUrl = remember(roomId) { "$base/room/#/?roomId=" + Uri.encode(roomId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ElementCallScreenTitle(recState = recState) },
                navigationIcon = { ElementCallScreenNavigation(onClose = onClose) },
                actions = {
                    ElementCallScreenActions(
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
                    )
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
                    onSecondary = { openRoomInBrowser(context, roomUrl) },
                )
                // The overlay below tracks loading as reported by the web view, and onFailure
                // routes page errors into the top-priority failure branch.
                currentSession != null && micAllowed -> {
                    CallWebView(
                        session = currentSession,
                        base = base,
                        roomUrl = roomUrl,
                        onLoadingChanged = { loading = it },
                        onFailure = { failure = it },
                        onRetry = {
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
                                    retryCallAuth(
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
                    onRetry = {
                        requestCallPermissions(permissionLauncher, micAllowedState, cameraAllowedState)
                    },
                    onSecondary = { openRoomInBrowser(context, roomUrl) },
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
                            submitPassword(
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
