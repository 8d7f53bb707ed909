/*
 * Shows a Compose dialog that finds a Matrix user through the homeserver's user directory and
 * passes the chosen ID to a suspend callback. Each edit of the query restarts a debounced
 * directory search, and its result list drives what the dialog body shows. When the search comes
 * back empty, an ID built from the typed text by suggestedUserId is offered instead. Picking runs
 * the callback in the composition's coroutine scope and locks the inputs while it runs; failures
 * from both the search and the pick go into one shared error state, shown in a second dialog.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.user.model.User

/**
 * Диалог выбора пользователя: поиск по каталогу пользователей homeserver-а
 * (с задержкой 400 мс после ввода, от 2 символов). Если ничего не нашлось,
 * предлагается ID, собранный из введённого текста.
 */
@Composable
fun UserSearchDialog(
    session: Session,
    actionLabel: String,
    onPick: suspend (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Null means no search has finished for the current text, while an empty list means a search
    // ran and matched nobody or failed; the body renders these two cases differently.
    var results by remember { mutableStateOf<List<User>?>(null) }

    var searching by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keying the effect on query cancels the running block on every keystroke, so the 400 ms delay
    // works as a debounce: only text left unchanged that long reaches the directory. A cancelled
    // request rethrows CancellationException rather than being reported as an error.
    LaunchedEffect(query) {
        val q = query.trim()
        // Text shorter than two characters after trimming resets results to null and never
        // contacts the server.
        if (q.length < 2) { results = null; return@LaunchedEffect }
        delay(400)
        searching = true
        try {
            // Asks for at most 20 matches and excludes the signed-in user's own ID from them.
            results = session.userService().searchUsersDirectory(q, 20, setOf(session.myUserId))
        } catch (e: CancellationException) { throw e }
        // A failed search counts as one that found nobody, so the typed ID is still offered.
        catch (e: Exception) { results = emptyList(); error = describeError(e) }
        finally { searching = false }
    }

    // Typed id, even a valid one, may turn up nothing for the directory — a
    // valid mxid still shouldn't be ruled out just because search missed it, so
    // it's offered as an explicit fallback row rather than an implicit one.
    val typedCandidate = if (results.isNullOrEmpty() && !picking) suggestedUserId(session, query) else null

    // The picking flag stops a second tap from starting another onPick while one is still running.
    // The dialog closes only after onPick returns normally; on an exception it stays open and
    // shows the error.
    fun pick(userId: String) {
        if (picking) return
        scope.launch {
            // Clears the previous error before a new attempt, so a stale message cannot outlive a
            // retry.
            picking = true; error = null
            try { onPick(userId); onDismiss() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = describeError(e) }
            finally { picking = false }
        }
    }

    // Outside taps and the cancel button are ignored while a pick is in flight, so the dialog
    // cannot vanish mid-call.
    AlertDialog(
        onDismissRequest = { if (!picking) onDismiss() },
        confirmButton = { TextButton(onClick = onDismiss, enabled = !picking) { Text("Отмена") } },
        title = { Text("Выбрать пользователя") },
        text = {
            Column {
                // Clearing results on each edit keeps the list from the previous text off screen
                // until the new search finishes.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; results = null },
                    singleLine = true,
                    enabled = !picking,
                    label = { Text("Имя или @user:server") },
                    trailingIcon = {
                        when {
                            searching -> CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                            picking -> CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))

                val matches = results.orEmpty()
                // Branch order matters: while results is null, text shorter than two characters
                // shows the prompt and longer text, which a search is under way for, shows the
                // searching message. A typed candidate therefore appears only after a search has
                // finished with no matches.
                when {
                    results == null -> Text(
                        if (query.trim().length < 2) "Введите минимум 2 символа для поиска."
                        else "Поиск…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Reached, for example, when the search returned nothing and the text contains
                    // a space, so suggestedUserId gave null.
                    matches.isEmpty() && typedCandidate == null -> Text(
                        "Никого не нашли. Укажите полный ID вида @user:сервер.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                        items(matches, key = { it.userId }) { user ->
                            UserRow(
                                displayName = user.displayName,
                                userId = user.userId,
                                enabled = !picking,
                                onClick = { pick(user.userId) },
                            )
                        }
                        // typedCandidate is non-null only when results is empty, so the list holds
                        // either directory matches or the single fallback row, never both.
                        if (typedCandidate != null) {
                            item(key = "candidate") {
                                UserRow(
                                    displayName = null,
                                    userId = typedCandidate,
                                    hint = "Вы ввели полный ID — $actionLabel по нему даже если поиск ничего не нашёл.",
                                    enabled = !picking,
                                    onClick = { pick(typedCandidate) },
                                )
                            }
                        }
                    }
                }
            }
        },
    )

    // One error dialog serves both failed searches and failed picks; dismissing it only clears the
    // message.
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text("Не удалось") },
            text = { Text(msg) },
        )
    }
}

/** Builds a full mxid from the typed text: a complete `@user:server` is
 *  returned as is, a bare name gets the session's own homeserver. Returns
 *  null for empty input or input containing a space. */
private fun suggestedUserId(session: Session, raw: String): String? {
    val q = raw.trim()
    if (q.isEmpty() || ' ' in q) return null
    // The server is everything after the first colon of the own ID: "@me:host.tld" gives
    // "host.tld", and an ID without a colon falls back to "localhost".
    val server = session.myUserId.substringAfter(':', "localhost")
    // Traces: "@bob:srv" is returned unchanged, "bob:srv" becomes "@bob:srv", while "@bob" and
    // "bob" both become "@bob:host.tld" for the own ID above.
    return when {
        q.startsWith("@") && ':' in q -> q
        ':' in q -> "@$q"
        q.startsWith("@") -> "@${q.removePrefix("@")}:$server"
        else -> "@$q:$server"
    }
}

/** Общая «аватарка + имя + id» строка для диалогов выбора. */
@Composable
internal fun UserRow(
    displayName: String?,
    userId: String,
    hint: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(38.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            // A non-null but blank displayName still wins the elvis here, so initials gets blank
            // text and shows "?", while the title line falls back to userId.
            Text(
                initials(displayName ?: userId),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the avatar, which lets long names
        // and IDs ellipsize instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(displayName?.takeIf { it.isNotBlank() } ?: userId, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            // The ID gets its own second line only when a real name took the first line, so it is
            // never printed twice.
            if (!displayName.isNullOrBlank()) {
                Text(userId, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
            hint?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

internal fun initials(name: String): String =
    name.removePrefix("@").trim().take(1).uppercase(Locale.ROOT).ifEmpty { "?" }
