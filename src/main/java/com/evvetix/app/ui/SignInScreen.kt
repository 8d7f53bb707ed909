/*
 * The screen shown while logged out: the homeserver address with a check that lists what the server
 * offers, then Login or Register (AuthMode). A registration that waits for email confirmation turns
 * into a waiting state that polls the pending registration, with resend and cancel. Success changes
 * MatrixSession.state, and VeilApp then leaves this screen.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evvetix.app.MatrixSession
import com.evvetix.app.R
import com.evvetix.app.RegistrationSupport
import com.evvetix.app.ServerInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The logged-out screen: check a server, then log in or register. VeilApp shows it while
 * MatrixSession has no active session and leaves it once one becomes active.
 */
@Composable
internal fun SignInScreen() {
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(AuthMode.Login) }
    var server by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<ServerInfo?>(null) }
    var busy by remember { mutableStateOf(false) }
    // MutableStates, as resendRegistration sets them too.
    val error = remember { mutableStateOf<String?>(null) }
    val resending = remember { mutableStateOf(false) }
    // Non-null while a registration waits for its email link.
    var awaiting by remember { mutableStateOf<MatrixSession.RegisterOutcome.AwaitingEmail?>(null) }

    // One action at a time; its failure is shown under the form in Russian.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        error.value = null
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error.value = describeError(e)
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(
            painterResource(R.drawable.ic_brand_logo),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
        )
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        val waiting = awaiting
        if (waiting != null) {
            // checkValidated waits between its server checks itself; null means the link is not
            // opened yet. A session means the state is already Active.
            LaunchedEffect(waiting) {
                while (true) {
                    val session = try {
                        waiting.pending.checkValidated()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // A failed check (e.g. the server unreachable) is shown and tried again later.
                        error.value = describeError(e)
                        delay(3_000)
                        null
                    }
                    if (session != null) break
                }
            }
            Text("Мы отправили письмо на ${waiting.email}. Откройте ссылку из письма — регистрация завершится сама.")
            CircularProgressIndicator()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !resending.value, onClick = {
                    resending.value = true
                    error.value = null
                    scope.launch { resendRegistration(waiting.pending, error, resending) }
                }) { Text("Отправить ещё раз") }
                // Cancelling brings the form back.
                TextButton(onClick = {
                    scope.launch {
                        cancelPendingRegistration()
                        awaiting = null
                    }
                }) { Text("Отмена") }
            }
        } else {
            TabRow(selectedTabIndex = mode.ordinal) {
                AuthMode.entries.forEach { m ->
                    Tab(
                        selected = mode == m,
                        onClick = {
                            mode = m
                            error.value = null
                        },
                        text = { Text(if (m == AuthMode.Login) "Вход" else "Регистрация") },
                    )
                }
            }
            OutlinedTextField(
                value = server,
                onValueChange = {
                    server = it
                    // What was found out about the previous address no longer applies.
                    info = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Сервер") },
                placeholder = { Text("matrix.example.org") },
            )
            OutlinedButton(
                enabled = !busy && server.isNotBlank(),
                onClick = { run { info = MatrixSession.checkServer(server) } },
            ) {
                Text("Проверить сервер")
            }
            info?.let { ServerFacts(it) }
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Логин") },
            )
            if (mode == AuthMode.Register) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Отображаемое имя") },
                )
            }
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Пароль") },
                visualTransformation = if (passwordVisible.value) {
                    VisualTransformation.None
                } else {
                    PasswordVisualTransformation()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        PasswordVisibilityIcon(passwordVisible)
                    }
                },
            )
            if (mode == AuthMode.Register) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            }
            Button(
                enabled = !busy && server.isNotBlank() && login.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    run {
                        if (mode == AuthMode.Login) {
                            MatrixSession.login(server, login, password)
                        } else {
                            // A server that confirms by email turns the form into the waiting state;
                            // any other success makes the session active at once.
                            val outcome = MatrixSession.beginRegister(server, login, displayName, password, email)
                            (outcome as? MatrixSession.RegisterOutcome.AwaitingEmail)?.let { awaiting = it }
                        }
                    }
                },
            ) { Text(if (mode == AuthMode.Login) "Войти" else "Зарегистрироваться") }
            if (busy) CircularProgressIndicator()
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Что сервер сообщил о себе: версия, вход по паролю, регистрация и её пояснение. */
@Composable
private fun ServerFacts(info: ServerInfo) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Версия: ${info.version ?: "не указана"}")
            Text("Вход по паролю: " + if (info.passwordLogin) "есть" else "нет")
            Text(
                "Регистрация: " + when (info.registration) {
                    RegistrationSupport.Open -> "открыта"
                    is RegistrationSupport.Email -> "с подтверждением email"
                    RegistrationSupport.RequiresVerification -> "требует шагов, которых нет в приложении"
                    RegistrationSupport.Disabled -> "закрыта"
                }
            )
            info.registrationNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
