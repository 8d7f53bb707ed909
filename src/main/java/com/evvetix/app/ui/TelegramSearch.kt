/*
 * Shows a dialog that finds Telegram people by sending text commands to a bridge bot in a direct
 * Matrix room and reading the bot's replies. `search` and `openChat` both run in the composition's
 * coroutine scope. Each resolves the bot room through `botRoom`, posts a command, then polls
 * `botRoomEvents` through `awaitBotReply`; `ensureTimeline`'s listener keeps `botRoomEvents`
 * current. Search replies become rows through `parseTelegramResults`, and chat replies are scanned
 * by `extractRoomId`, with `findPortalRoom` watching the room list as a fallback. The shared
 * `busy` flag disables input while a request runs, and the timeline is disposed when the dialog
 * leaves composition.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.net.URLDecoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.RoomSortOrder
import org.gallarel.android.sdk.api.session.room.RoomSummaryQueryParams
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.RoomSummary
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings

/**
 * Searches Telegram through the bridge bot (`!tg search`) and opens a private
 * chat with a found person (`!tg pm`).
 */
@Composable
fun TelegramSearchDialog(
    session: Session,
    onOpenRoom: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The bot id reuses everything after the first ':' of the signed-in user's id, so "@a:host"
    // gives "@telegrambot:host". An id with no ':' falls back to "localhost". It is recomputed
    // only when `session` changes.
    val botId = remember(session) {
        val serverName = session.myUserId.substringAfter(':', "localhost")
        "@telegrambot:$serverName"
    }
    var query by remember { mutableStateOf("") }
    // Null means there is no list to show, so the status text appears instead. `search` only ever
    // stores a non-empty parse result here.
    var results by remember { mutableStateOf<List<TelegramPerson>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Holds the latest snapshot from the timeline listener, replaced whole on each update.
    // `awaitBotReply` reads it on every poll.
    var botRoomEvents by remember { mutableStateOf<List<TimelineEvent>>(emptyList()) }
    var activeTimeline by remember { mutableStateOf<Timeline?>(null) }
    // Caches the resolved bot room id so later calls skip the lookup and creation.
    var botRoomId by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it is registered once. On leaving composition it disposes whatever
    // timeline was started, and `runCatching` swallows any exception from `dispose`.
    DisposableEffect(Unit) {
        onDispose {
            activeTimeline?.let {
                runCatching {
                    it.dispose()
                }
            }
        }
    }

    /** The DM with the bridge bot, created the first time if it doesn't exist yet. */
    suspend fun botRoom(): Room {
        // The first call looks up an existing DM on the IO dispatcher and creates one only when
        // none exists. The id is then cached through `also`.
        val roomId = botRoomId ?: withContext(Dispatchers.IO) {
            session.roomService().getExistingDirectRoomWithUser(botId)
                ?: session.roomService().createDirectRoom(botId)
        }.also { botRoomId = it }
        // A missing room throws. Both callers catch it and show `describeError`'s text.
        return session.roomService().getRoom(roomId)
            ?: throw IllegalStateException("Чат с Telegram-ботом недоступен")
    }

    /** Starts observing the bot DM's timeline once, to catch the bridge's replies. */
    fun ensureTimeline(room: Room) {
        // The guard makes repeated searches reuse one timeline and one listener instead of
        // stacking them.
        if (activeTimeline != null) return
        val timeline = room.timelineService().createTimeline(
            eventId = null,
            settings = TimelineSettings(40, true, null, true),
        )
        timeline.addListener(object : Timeline.Listener {
            override fun onTimelineUpdated(snapshot: List<TimelineEvent>) {
                botRoomEvents = snapshot
            }
        })
        // The listener is attached before `start`, so snapshots produced once the timeline runs
        // reach `botRoomEvents`.
        timeline.start()
        activeTimeline = timeline
    }

    /** Polls [botRoomEvents] (kept live by [ensureTimeline]'s listener) for the
     *  bot's latest non-blank reply since [sinceMillis] and not among [seen], for up to 20 seconds. */
    suspend fun awaitBotReply(sinceMillis: Long, seen: Set<String>): String? {
        // The deadline is 20 s. With a 700 ms sleep before each check, that gives roughly 28
        // looks, and the first look comes only after the command has had time to echo back.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            delay(700)
            // Takes the newest matching event (the snapshot is newest first). An event qualifies only if the bot
            // sent it, it is stamped no earlier than 5 s before `sinceMillis`, and its body is
            // non-blank. For example, with `sinceMillis` 100000, timestamps of 95000 or later
            // pass. A missing timestamp counts as 0 and fails. An earlier reply, already there
            // when the command was sent, is never the answer to it.
            val match = botRoomEvents.firstOrNull {
                it.eventId !in seen &&
                    it.root.senderId == botId &&
                    (it.root.originServerTs ?: 0L) >= sinceMillis - 5_000 &&
                    (it.root.clearContent?.get("body") as? String)?.isNotBlank() == true
            } ?: continue
            // The filter already proved this body is a non-blank string, so the caller never gets
            // a blank reply.
            return match.root.clearContent?.get("body") as? String
        }
        // Null signals a timeout, which both callers treat as "no answer".
        return null
    }

    // Lists joined and invited rooms by activity. Any failure yields an empty list, so pollers
    // simply try again on their next pass.
    suspend fun roomSummaries(): List<RoomSummary> =
        withContext(Dispatchers.IO) {
            runCatching {
                session.roomService().getRoomSummaries(
                    RoomSummaryQueryParams.Builder()
                        .apply { memberships = listOf(Membership.JOIN, Membership.INVITE) }
                        .build(),
                    RoomSortOrder.ACTIVITY,
                )
            }.getOrElse { emptyList() }
        }

    /** Polls the room list for a newly-appeared room, falling back to matching
     *  by the peer's display name. */
    suspend fun findPortalRoom(beforeRoomIds: Set<String>, botChatId: String, personName: String): String? {
        // Polls every 1.2 s for up to 20 s and returns null if nothing turns up.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            delay(1_200)
            val summaries = roomSummaries()
            // The first choice is a room absent from the pre-command snapshot that is not the bot
            // DM.
            summaries.firstOrNull { it.roomId !in beforeRoomIds && it.roomId != botChatId }?.let {
                return it.roomId
            }
            // Fallback: any non-bot room whose display name contains the person's name, ignoring
            // case. A null display name is treated as empty.
            summaries.firstOrNull {
                it.roomId != botChatId && (it.displayName ?: "").contains(personName, ignoreCase = true)
            }?.let {
                return it.roomId
            }
        }
        return null
    }

    fun search() {
        val trimmed = query.trim()
        // Input shorter than 2 characters after trimming only sets a hint and launches nothing.
        // This matches the confirm button's enabled rule.
        if (trimmed.length < 2) {
            status = "Введите минимум 2 символа"
            return
        }
        scope.launch {
            busy = true
            // Old rows and errors are cleared before sending, so stale results never show while
            // waiting.
            results = null
            error = null
            status = "Отправляю запрос боту…"
            try {
                val room = botRoom()
                // The timeline must be observed before the command is sent, or the bot's reply
                // might never reach `botRoomEvents`.
                ensureTimeline(room)
                // Captured before sending. It becomes the lower bound, minus 5 s, for accepting
                // the bot's reply.
                val sentAt = System.currentTimeMillis()
                val seen = botRoomEvents.map { it.eventId }.toSet()
                room.sendService().sendTextMessage("!tg search $trimmed", "m.text", false, emptyMap())
                status = "Бот ищет в Telegram…"
                val reply = awaitBotReply(sentAt, seen)
                if (reply == null) {
                    status = "Бот не ответил. Убедитесь, что вы вошли в Telegram, и повторите."
                } else {
                    // A non-empty parse shows rows. Otherwise a reply mentioning "login" or "not
                    // logged" gets a login hint. Anything else shows the reply's first non-blank
                    // line, cut to 300 characters.
                    val parsed = parseTelegramResults(reply)
                    if (parsed.isNotEmpty()) {
                        results = parsed
                        status = null
                    } else if (reply.contains("login", ignoreCase = true) || reply.contains("not logged", ignoreCase = true)) {
                        status = "Сначала войдите в Telegram: меню → «Чат с Telegram-ботом»."
                    } else {
                        status = reply.lineSequence().firstOrNull { it.isNotBlank() }?.take(300)
                            ?: "Ничего не найдено."
                    }
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that the scope ending is not reported as an error.
                // Every other throwable becomes error text.
                throw c
            } catch (t: Throwable) {
                error = describeError(t)
            } finally {
                // Runs on every path, including cancellation, so the dialog is never left locked.
                busy = false
            }
        }
    }

    fun openChat(person: TelegramPerson) {
        // Ignores taps while any request is running. The rows are also disabled then.
        if (busy) return
        scope.launch {
            busy = true
            // The rows give way to the status text, which shows the progress and the outcome.
            results = null
            error = null
            status = "Открываю чат с ${person.name}…"
            try {
                val room = botRoom()
                val botChatId = room.roomId
                // Room ids are snapshotted before the command so `findPortalRoom` can spot the
                // room that appears afterwards.
                val beforeRoomIds = roomSummaries().map { it.roomId }.toSet()
                val sentAt = System.currentTimeMillis()
                val seen = botRoomEvents.map { it.eventId }.toSet()
                // No `ensureTimeline` call is needed here. Rows exist only after a successful
                // search, and that search already started the timeline.
                room.sendService().sendTextMessage("!tg pm ${person.id}", "m.text", false, emptyMap())
                status = "Создаю чат с ${person.name}…"
                val reply = awaitBotReply(sentAt, seen)
                // A reply carrying a matrix.to link to a "!" room id closes the dialog and opens
                // that room.
                val linkedRoom = reply?.let { extractRoomId(it) }
                if (linkedRoom != null) {
                    onDismiss()
                    onOpenRoom(linkedRoom)
                } else if (reply != null && reply.contains("not found", ignoreCase = true)
                    || reply?.contains("Failed to", ignoreCase = true) == true
                    || reply?.contains("not logged", ignoreCase = true) == true
                ) {
                    // Error-like replies show their first non-blank line, cut to 300 characters.
                    status = reply?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(300)
                        ?: "Не удалось создать чат."
                } else {
                    // With no reply or an unrecognised one, it falls back to watching the room
                    // list. The dialog can then stay busy for up to about 40 s in total.
                    val found = findPortalRoom(beforeRoomIds, botChatId, person.name)
                    if (found != null) {
                        onDismiss()
                        onOpenRoom(found)
                    } else {
                        status = "Запрос отправлен. Чат с ${person.name} появится в списке, когда Telegram ответит."
                    }
                }
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                error = describeError(t)
            } finally {
                busy = false
            }
        }
    }

    // Back presses and outside taps close the dialog only when nothing is running.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Чат с Telegram-ботом") },
        text = {
            Column {
                // Editing the query drops the shown rows so the status text returns.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; results = null },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !busy,
                    label = { Text("Поиск по имени в Telegram") },
                )
                Spacer(Modifier.height(8.dp))
                // A local copy lets the compiler smart-cast the delegated state to non-null.
                val current = results
                if (current != null) {
                    LazyColumn(modifier = Modifier.heightIn(max = 300.dp)) {
                        // Keys must be unique in a lazy list. `parseTelegramResults` keeps one
                        // entry per id, which guarantees that.
                        items(current, key = { it.id }) { person ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !busy) { openChat(person) }
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Avatar(person.name, presenceOnline = null, size = 36.dp)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(person.name, maxLines = 1)
                                    Text(
                                        person.id,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Shows the current status, or an introductory hint when there is none.
                    Text(
                        status ?: "Бот найдёт людей в Telegram по имени, даже если вы раньше не переписывались.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (busy) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text("Запрос…", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Errors appear below both the rows and the status text.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { search() }, enabled = !busy && query.trim().length >= 2) {
                // While busy, the button shows a spinner in place of its label.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("Искать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Закрыть") }
        },
    )
}

/** Parses the bridge's "* `id` / name" search result lines, keeping at most 30 people. */
private fun parseTelegramResults(body: String): List<TelegramPerson> {
    // Matches a trimmed line of the form: asterisk, spaces, a backtick-quoted id, a slash, then
    // the name. For example, "* `123` / Ann Lee - DM portal" yields id "123".
    val regex = Regex("""^\*\s+`([^`]+)`\s*/\s*(.+)$""")
    val seen = LinkedHashMap<String, TelegramPerson>()
    body.lineSequence().forEach { line ->
        val match = regex.find(line.trim()) ?: return@forEach
        val id = match.groupValues[1].trim()
        // The name is cut at the first " - DM portal", then " — ", then " - ". So "Ann Lee - DM
        // portal" becomes "Ann Lee", and "Ann - x" becomes "Ann".
        val name = match.groupValues[2]
            .trim()
            .substringBefore(" - DM portal")
            .substringBefore(" — ")
            .substringBefore(" - ")
            .trim()
        // `putIfAbsent` keeps the first name seen for each id. The LinkedHashMap preserves the
        // reply's order.
        if (id.isNotEmpty() && name.isNotEmpty()) seen.putIfAbsent(id, TelegramPerson(id, name))
    }
    return seen.values.take(30)
}

/** Extracts a `!room` id from a `matrix.to` link in a bridge reply. */
private fun extractRoomId(body: String): String? {
    // Captures the text after "matrix.to/#/" up to the first whitespace or ')'.
    val regex = Regex("""matrix\.to/#/([^\s)]+)""")
    val match = regex.find(body) ?: return null
    // `URLDecoder` would turn '+' into a space, so '+' is pre-escaped to keep a literal plus.
    val raw = match.groupValues[1].replace("+", "%2B")
    // Malformed percent escapes make `decode` throw, in which case the undecoded text is used.
    val decoded = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
    // Returns the first run starting with '!' that ends before whitespace, '/', '?', '#' or ')'.
    // For example, "%21abc%3Ahost" decodes to "!abc:host". Links without a '!' give null.
    return Regex("""![^\s/?#)]+""").find(decoded)?.value
}
