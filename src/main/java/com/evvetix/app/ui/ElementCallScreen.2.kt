/*
 * Runs an in-app Element Call conference: it gets a Matrix session, hands that session's token to
 * a web engine shown in a WebView, and overlays a control for recording the call. Login runs in a
 * LaunchedEffect keyed on an attempt counter. It takes one of three paths: stored signed-in
 * credentials, provisioned credentials that fall back to a password dialog, or a newly created
 * guest. The failure, loading and callSession states decide whether a failure panel, a spinner or
 * the call is shown. Recording starts only after screen-capture consent, through
 * CallRecordingService, and stopping calls CallRecorder.stop before stopping the service.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.core.content.ContextCompat
import com.evvetix.app.CallRecorder
import com.evvetix.app.CallRecordingService
import kotlinx.coroutines.launch
import java.io.File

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

    // Failures, for example no app able to open the URL, are dropped without feedback.
    fun openInBrowser() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(roomUrl)))
        }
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
            onOpenBrowser = { openInBrowser() },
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
                // Remembered per session, so a new session builds a new engine. When deviceId is
                // null, the Matrix user id is used instead, and the homeserver URL falls back to
                // ElementCallDefaults before being passed through pinned.
                ElementCallWebEngine(
                    context = context,
                    roomUrl = session.roomUrl,
                    matrixAccessToken = session.matrixAccessToken,
                    deviceId = session.deviceId ?: session.matrixUserId,
                    matrixServerUrl = pinned(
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
 * onOpenBrowser is non-null.
 */
@Composable
private fun FailurePanel(
    message: String,
    onRetry: () -> Unit,
    onOpenBrowser: (() -> Unit)? = null,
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
        if (onOpenBrowser != null) {
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onOpenBrowser) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null)
                Spacer(Modifier.width(6.dp))
                Text("Открыть в браузере")
            }
        }
    }
}
