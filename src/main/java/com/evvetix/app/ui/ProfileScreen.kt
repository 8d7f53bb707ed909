/*
 * Account screen: the user id, the display name (editable) and history protection, which keeps the
 * account password in the secure store and turns on the server-side key backup.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.evvetix.app.MatrixSession
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session

/**
 * The account screen: the user id, the display name to edit, and history protection, which keeps
 * the account password on the device so message keys are backed up on the server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(session: Session, navController: NavController) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // A stored password means the protection is already on.
    var protected by remember { mutableStateOf(MatrixSession.hasStoredPassword(session.myUserId)) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The field starts with the name the server has; without one (or offline) it stays empty.
    LaunchedEffect(session) {
        runCatching { session.profileService().getDisplayName(session.myUserId) }.getOrNull()?.let { name = it }
    }
    // Runs one action at a time and shows its outcome (or the error) under the form.
    fun run(done: String, action: suspend () -> Unit) {
        scope.launch {
            busy = true
            message = try {
                action()
                done
            } catch (e: Exception) {
                describeError(e)
            }
            busy = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(session.myUserId, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Отображаемое имя") },
                singleLine = true,
                enabled = !busy,
            )
            Button(
                onClick = {
                    run("Имя сохранено") { session.profileService().setDisplayName(session.myUserId, name.trim()) }
                },
                enabled = !busy && name.isNotBlank(),
            ) {
                Text("Сохранить имя")
            }
            Text("Защита истории", style = MaterialTheme.typography.titleMedium)
            Text(
                if (protected) {
                    "Включена: ключи переписки сохраняются в резервной копии на сервере."
                } else {
                    "Введите пароль аккаунта, чтобы сохранять ключи переписки на сервере " +
                        "и читать старые сообщения на новых устройствах."
                },
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Пароль аккаунта") },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
            )
            Button(
                onClick = {
                    run("Защита истории включена") {
                        MatrixSession.enableHistoryProtection(password)
                        // Cleared only on success; after a failure the password can be retried.
                        password = ""
                        protected = true
                    }
                },
                enabled = !busy && password.isNotBlank(),
            ) { Text("Включить защиту истории") }
            message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
