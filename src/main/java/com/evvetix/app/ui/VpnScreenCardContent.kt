/*
 * Renders the Hysteria2 profile card and switches on whether a profile is loaded. With no profile,
 * it offers a link field and two ways to import one. With a profile, it shows the server details
 * and a delete button. All state is held in MutableState objects passed in by the caller, so
 * changes made here recompose the caller's screen. The caller also sets the busy flag, handles the
 * file picker's result and acts on the delete confirmation.
 */
package com.evvetix.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvetix.app.vpn.VpnController
import com.evvetix.app.vpn.VpnProfile

/**
 * Содержимое карточки профиля Hysteria2: импорт по ссылке или из файла, либо сведения о сохранённом профиле.
 */
internal class VpnScreenCardContent(private val profile: MutableState<VpnProfile?>, private val linkInput: MutableState<String>, private val context: Context, private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val busy: MutableState<Boolean>, private val error: MutableState<String?>, private val confirmDelete: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Профиль Hysteria2", style = MaterialTheme.typography.titleMedium)

            // Reading profile.value once gives a non-null local for the else branch; because it is
            // a State read, a saved profile switches this card to the details view on the next
            // recomposition.
            val p = profile.value
            if (p == null) {
                Text(
                    "Вставьте ссылку hysteria2:// или импортируйте файл client.hy2 с сервера.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedTextField(
                    value = linkInput.value,
                    onValueChange = { linkInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ссылка hysteria2://") },
                    maxLines = 4,
                    minLines = 2
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Disabled while busy or while the field is blank or whitespace only, so this
                    // button never hands parse an empty link.
                    Button(
                        onClick = { importLink(linkInput, context, profile, error) },
                        enabled = !busy.value && linkInput.value.isNotBlank()
                    ) {
                        Text("Импортировать")
                    }
                    OutlinedButton(
                        onClick = {
                            filePicker.launch(arrayOf("text/plain", "application/octet-stream", "*/*"))
                        },
                        enabled = !busy.value
                    ) {
                        // The busy flag is never set in this class, so the "Импорт…" label depends
                        // entirely on the caller.
                        Text(if (busy.value) "Импорт…" else "Из файла")
                    }
                }
            } else {
                InfoRow("Сервер", "${p.host}:${p.port}")
                InfoRow("SNI", p.sni)
                // Only whether obfsPassword is null matters here; the password itself is never
                // displayed.
                InfoRow("Обфускация", if (p.obfsPassword != null) "Salamander" else "нет")
                Spacer(Modifier.height(4.dp))
                OutlinedButton(
                    onClick = { confirmDelete.value = true }
                ) {
                    Text("Удалить профиль")
                }
            }
        }
    }

    private fun importLink(
        linkInput: MutableState<String>, context: Context,
        profile: MutableState<VpnProfile?>, error: MutableState<String?>
    ) {
        // Only exceptions from parse are caught; the onSuccess block runs after runCatching
        // returns, so an exception thrown by saveProfile propagates. On failure, error takes the
        // exception message, which is null if the exception has none.
        runCatching { VpnProfile.parse(linkInput.value) }
            .onSuccess {
                // Saving comes before the state updates, so if saveProfile throws, the card keeps
                // showing the import form and the typed link.
                VpnController.saveProfile(context, it)
                profile.value = it
                linkInput.value = ""
                // Clears any message left by an earlier failed attempt.
                error.value = null
            }
            .onFailure { error.value = it.message }
    }
}
