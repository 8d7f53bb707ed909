/*
 * Takes a room ID from launch intents and from intents that arrive later, and stores it in a
 * shared Compose state that the UI observes. The UI reads pendingRoomId and calls
 * consumePendingRoom once it has opened the room.
 * VeilApp, the root of the content, follows MatrixSession.state: the loading screen, the sign-in
 * screen or the signed-in navigation.
 *
 * Builds the signed-in part of the Compose UI: a centered loading screen and a navigation graph
 * bound to one Matrix Session. When a session arrives, AppNavigation attaches the call, VPN and
 * message controllers to it, then runs one-shot startup effects: VPN auto-connect with system
 * consent, the notification permission request, a battery-optimization prompt and a key-backup
 * restore prompt. Navigation is also driven from outside state: MainActivity.pendingRoomId opens a
 * chat, and CallController.state switching to INCOMING opens the call screen. Each dialog is shown
 * by a remembered flag, and every button or dismissal clears that flag.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evvetix.app.CallController
import com.evvetix.app.KeyBackup
import com.evvetix.app.MatrixSession
import com.evvetix.app.MessageNotifier
import com.evvetix.app.R
import com.evvetix.app.ui.theme.EvveTixTheme
import com.evvetix.app.vpn.VpnController
import com.evvetix.app.vpn.VpnPhase
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the first composition already sees a room ID from the
        // launch intent.
        consumeIntent(intent)
        // Draw behind transparent, light-styled status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent { VeilApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the activity's intent return the newest intent instead of the one it was launched
        // with.
        setIntent(intent)
        consumeIntent(intent)
    }

    private fun consumeIntent(intent: Intent?) {
        // A missing or blank extra returns early and leaves any earlier pending room unchanged.
        val roomId = intent?.getStringExtra(EXTRA_ROOM_ID)?.takeIf { it.isNotBlank() } ?: return
        pendingRoomId = roomId
    }

    companion object {
        const val EXTRA_ROOM_ID = "roomId"

        /** Room the app should open, taken from an intent's [EXTRA_ROOM_ID] extra. */
        var pendingRoomId: String? by mutableStateOf(null)
            private set

        /**
         * Clearing the value stops a recomposition or a recreated activity from opening the same
         * room again.
         */
        fun consumePendingRoom() {
            pendingRoomId = null
        }
    }
}

/** Корень интерфейса: загрузка, вход или навигация в зависимости от состояния сессии. */
@Composable
private fun VeilApp() {
    EvveTixTheme {
        Surface(Modifier.fillMaxSize()) {
            when (val state = MatrixSession.state.collectAsStateWithLifecycle().value) {
                MatrixSession.State.Loading -> LoadingScreen()
                MatrixSession.State.LoggedOut -> SignInScreen()
                is MatrixSession.State.Active -> AppNavigation(state.session)
            }
        }
    }
}

/**
 * Экран загрузки: логотип и индикатор прогресса.
 */
@Composable
private fun LoadingScreen() {
    // The full-size Box centers a single Column that stacks the 88 dp logo, a 24 dp gap and an
    // indeterminate spinner.
    Box(Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally)
            {
                Image(
                painter = painterResource(R.drawable.ic_brand_logo),
                contentDescription = null,
                modifier = Modifier.size(88.dp))
                Spacer(
                    modifier = Modifier.height(24.dp)
                )
                CircularProgressIndicator()
        }
    }
}

/**
 * Главная навигация.
 *
 * После логина подключает [CallController], [VpnController] и [MessageNotifier]
 * к сессии и открывает экран звонка при входящем вызове.
 */
@Composable
private fun AppNavigation(session: Session) {
    // The long-lived controllers below get applicationContext rather than this composition
    // context, so they do not hold a reference to the activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nav = rememberNavController()

    // Keyed on session, so the attach calls run again only when a different Session object is
    // passed, not on every recomposition.
    LaunchedEffect(session) {
        CallController.attach(session, context.applicationContext)
        VpnController.loadAllowedApps(context)
        MessageNotifier.attach(context.applicationContext, session)
    }
    // The dispose block is empty, so nothing attached above is detached when the session changes
    // or this composable leaves composition.
    DisposableEffect(session) {
        onDispose { /* CallController остаётся живым на уровне процесса */ }
    }

    // Ожидающий переход в чат (pendingRoomId) → открыть соответствующий чат.
    val pendingRoomId = MainActivity.pendingRoomId
    // The room id is passed through Uri.encode so an id containing reserved characters such as '/'
    // or ':' stays one path segment matching "chat/{roomId}". The pending id is consumed only
    // after navigate has been called. launchSingleTop stops a second identical chat entry being
    // pushed on top.
    LaunchedEffect(pendingRoomId) {
        if (pendingRoomId != null) {
            nav.navigate("chat/" + Uri.encode(pendingRoomId)) { launchSingleTop = true }
            MainActivity.consumePendingRoom()
        }
    }

    // Запрос VPN-consent.
    val vpnConsent = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK starts the tunnel; if the user declines the system consent screen,
            // nothing starts.
            VpnController.start(context)
        }
    }
    // Авто-подключение VPN при старте: только если профиль настроен
    // (profile != null) и туннель сейчас не поднят.
    LaunchedEffect(Unit) {
        // VpnService.prepare returns null when consent is already held, so the tunnel starts at
        // once. Otherwise its intent goes through vpnConsent, and the start happens in that
        // launcher's callback.
        if (VpnController.profile(context) != null &&
            VpnController.state.value.phase == VpnPhase.DISCONNECTED
        ) {
            val prepareIntent = VpnService.prepare(context)
            if (prepareIntent != null) vpnConsent.launch(prepareIntent) else VpnController.start(context)
        }
    }

    // Запрос POST_NOTIFICATIONS на Android 13+.
    val notifPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { /* best-effort */ }
    // Checked only on API 33 and above, because earlier versions have no runtime
    // POST_NOTIFICATIONS permission. The launcher callback ignores the result, so a refusal
    // changes nothing here.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Авто-навигация при входящем звонке: если CallController перешёл в INCOMING,
    // переключаемся на call-экран. Только когда текущий route отличается
    // от "call" — иначе при каждом recomposition дёргаем navigate.
    val callState by CallController.state.collectAsStateWithLifecycle()
    // The current route comes from the back stack as state, so a change of screen recomposes and
    // updates currentRoute.
    val backStack by nav.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // Keyed on both phase and route, so the effect reruns when either one changes. Example: phase
    // INCOMING while on "rooms" navigates to "call". If the user then goes back to "rooms" while
    // the phase is still INCOMING, the route change triggers navigation to "call" again.
    LaunchedEffect(callState.phase, currentRoute) {
        if (callState.phase == CallController.Phase.INCOMING && currentRoute != "call") {
            nav.navigate("call") { launchSingleTop = true }
        }
    }


    // Если приложение не исключено из оптимизации батареи, предлагаем
    // открыть системный диалог REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
    var showBatteryDialog by remember { mutableStateOf(false) }
    // getSystemService may return null, and in that case no dialog is shown. The flag lives in
    // remember, not saved state, so the check and the prompt repeat each time this composable
    // enters composition while the app is still not exempt.
    LaunchedEffect(Unit) {
        val pm = context.getSystemService(PowerManager::class.java)
        if (pm != null && !pm.isIgnoringBatteryOptimizations(context.packageName)) {
            showBatteryDialog = true
        }
    }
    if (showBatteryDialog) {
        AlertDialog(
            onDismissRequest = { showBatteryDialog = false },
            title = {
                Text(stringResource(R.string.dialog_battery_title))
            },
            text = {
                Text(stringResource(R.string.dialog_battery_body))
            },
            confirmButton = {
                TextButton(onClick = {
                    showBatteryDialog = false
                    // Прямой intent к системному диалогу — REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
                    // Ошибка запуска (например, нет такой activity) игнорируется.
                    runCatching {
                        // The "package:" data URI points the system dialog at this app's own
                        // package.
                        context.startActivity(
                            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                                .setData(Uri.parse("package:" + context.packageName)),
                        )
                    }
                }) { Text(stringResource(R.string.dialog_open_settings)) }
            },
            dismissButton = {
                TextButton(onClick = { showBatteryDialog = false }) {
                    Text(stringResource(R.string.dialog_later))
                }
            },
        )
    }

    // Восстановление переписки на новом устройстве: если пароль аккаунта
    // не сохранён, а на сервере есть резервная копия ключей, просим
    // ввести пароль вручную.
    var needsBackupPassword by remember { mutableStateOf(false) }
    // These states hold the typed password, the last error message, and an in-progress flag. That
    // flag disables both the confirm button and the text field.
    var backupPassword by remember { mutableStateOf("") }
    var backupError by remember { mutableStateOf<String?>(null) }
    var restoring by remember { mutableStateOf(false) }

    // The prompt is raised only when no password is stored for this user id and the server reports
    // a key backup. If either check fails, the dialog never appears.
    LaunchedEffect(session) {
        if (!MatrixSession.hasStoredPassword(session.myUserId)) {
            if (KeyBackup.hasServerBackup(session)) {
                needsBackupPassword = true
            }
        }
    }

    if (needsBackupPassword) {
        AlertDialog(
            onDismissRequest = { needsBackupPassword = false },
            confirmButton = {
                TextButton(
                    enabled = backupPassword.isNotBlank() && !restoring,
                    onClick = {
                    val typed = backupPassword
                    scope.launch {
                        // The password is copied into typed before launch, so edits made during
                        // the restore do not change the value being used. Setting restoring first
                        // disables the button and blocks a second submission.
                        restoring = true
                        try {
                            // A null recovery key means no usable backup, and it gets its own
                            // message. A thrown exception is reported as a wrong password or a
                            // lost connection. In every case, finally clears restoring so the form
                            // can be used again.
                            val recoveryKey = KeyBackup.restore(session, typed)
                            if (recoveryKey != null) {
                                // Only after the key is installed in secret storage is the
                                // password saved and the dialog closed. A failure before this
                                // point leaves the stored password untouched.
                                session.sharedSecretStorageService().setRecoveryKey(recoveryKey)
                                // Пароль верен — сохранить, чтобы больше не спрашивать.
                                MatrixSession.replacePassword(session.myUserId, typed)
                                needsBackupPassword = false
                                backupPassword = ""
                            } else {
                                backupError = "Резервная копия не найдена или неактивна"
                            }
                        } catch (_: Exception) {
                            backupError = "Неверный пароль или нет соединения"
                        } finally {
                            restoring = false
                        }
                    }
                    }
                ) {
                    // While a restore runs, the button label is replaced by an 18 dp spinner with
                    // a 2 dp stroke.
                    if (restoring) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(stringResource(R.string.history_restore))
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { needsBackupPassword = false }) {
                    Text(stringResource(R.string.dialog_later))
                }
            },
            title = {
                Text(stringResource(R.string.history_restore_title))
            },
            text = {
                Column {
                    Text("На сервере есть резервная копия ключей. Введите пароль аккаунта, чтобы восстановить старые сообщения на этом устройстве. Пароль сохранится в зашифрованном виде и больше не понадобится.")
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = backupPassword,
                        onValueChange = { backupPassword = it; backupError = null },
                        singleLine = true,
                        enabled = !restoring,
                        label = { Text(stringResource(R.string.history_restore_password_label)) },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The error line shows only while backupError is non-null. Any edit to the
                    // field clears it through onValueChange.
                    backupError?.let {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(it, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // The graph starts at "rooms". The chat and conference routes read roomId from their arguments
    // and render nothing when it is missing. The call screen receives only onFinished, and the vpn
    // and vpn/apps screens only the nav controller; none of the three gets the session.
    NavHost(
        navController = nav,
        startDestination = "rooms",
    ) {
        composable("rooms") { RoomsScreen(session = session, navController = nav) }
        composable("chat/{roomId}") { entry ->
            val roomId = entry.arguments?.getString("roomId") ?: return@composable
            ChatScreen(session = session, roomId = roomId, navController = nav, context = context)
        }
        composable("conference/{roomId}") { entry ->
            val roomId = entry.arguments?.getString("roomId") ?: return@composable
            ConferenceScreen(session = session, roomId = roomId, navController = nav)
        }
        // This is the route that the incoming-call effect above navigates to by its literal name
        // "call". Renaming it here without changing that effect would break automatic call
        // navigation.
        composable("call") { CallScreen(onFinished = { nav.popBackStack() }) }
        composable("vpn") { VpnScreen(navController = nav) }
        composable("vpn/apps") { VpnAppsScreen(navController = nav) }
        composable("profile") { ProfileScreen(session = session, navController = nav) }
    }
}
