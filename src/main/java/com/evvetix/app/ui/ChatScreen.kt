/*
 * One room's chat: the live timeline as ChatRows (messages, and each call's m.call.* events folded
 * into a CallRecord), the text composer, voice messages (MediaRecorder, sent as m.audio) and round
 * videos (CircleRecordDialog, sent as m.video). The top bar's ChatTopBarActions open invite, forward
 * contact, conference and the room menu (ChatMenuContent: calls, conference, leave with
 * confirmation). While open, the room is MessageNotifier's active room.
 */
package com.evvetix.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvetix.app.CallController
import com.evvetix.app.MessageNotifier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.room.Room
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings

/**
 * One room's chat: the timeline, the composer with voice and round video messages, and the room's
 * dialogs (invite, forward a contact, leave).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(session: Session, roomId: String, navController: NavController, context: Context) {
    val room = remember(roomId) { session.roomService().getRoom(roomId) }
    if (room == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Комната недоступна") }
        return
    }
    val scope = rememberCoroutineScope()
    // Newest first, as the timeline delivers it; the list below is drawn bottom-up.
    var events by remember(roomId) { mutableStateOf<List<TimelineEvent>>(emptyList()) }
    var text by remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    var circleOpen by remember { mutableStateOf(false) }
    // The round video shown in the player, if any.
    var playing by remember { mutableStateOf<TimelineEvent?>(null) }
    // Held as MutableStates because ChatTopBarActions and ChatMenuContent set them.
    val inviteOpen = remember { mutableStateOf(false) }
    val pickerOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val leaveConfirm = remember { mutableStateOf(false) }
    // The voice message being recorded; RecorderDisposable drops it when the screen goes away.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordFile = remember { mutableStateOf<File?>(null) }
    var recordStart by remember { mutableStateOf(0L) }

    // While the chat is on screen, MessageNotifier posts nothing for it.
    DisposableEffect(roomId) {
        MessageNotifier.activeRoomId = roomId
        ActiveRoomDisposable(roomId)
    }
    DisposableEffect(roomId) {
        val timeline = room.timelineService().createTimeline(null, TimelineSettings(100))
        timeline.addListener(object : Timeline.Listener {
            override fun onTimelineUpdated(snapshot: List<TimelineEvent>) {
                events = snapshot
            }
        })
        timeline.start()
        TimelineDisposableEffect(timeline)
    }
    DisposableEffect(Unit) { RecorderDisposable(recorder, this, recordFile) }
    // Opening a room one is only invited to (e.g. a Telegram chat the bridge made) joins it.
    LaunchedEffect(roomId) {
        if (room.roomSummary()?.membership == Membership.INVITE) {
            scope.launchReporting(error, { session.roomService().joinRoom(roomId) })
        }
    }
    // A call started from the room menu goes to the call screen once it is dialing.
    val callPhase = CallController.state.collectAsStateWithLifecycle().value.phase
    LaunchedEffect(callPhase) {
        if (callPhase == CallController.Phase.DIALING) navController.navigate("call") { launchSingleTop = true }
    }

    // Sends a recorded file (voice message or round video) as an attachment of the room.
    fun sendFile(file: File, mimeType: String, durationMs: Long, type: ContentAttachmentData.Type) =
        scope.launchReporting(error, {
            room.sendService().sendMedia(
                ContentAttachmentData(file.length(), durationMs, mimeType, file.name, Uri.fromFile(file), type),
                false,
                emptySet(),
            )
        })

    // First tap starts a voice recording into the cache, the second stops it and sends it.
    fun toggleVoice() {
        val active = recorder.value
        if (active == null) {
            val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
            @Suppress("DEPRECATION")
            val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            runCatching {
                mr.setAudioSource(MediaRecorder.AudioSource.MIC)
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mr.setOutputFile(file.absolutePath)
                mr.prepare()
                mr.start()
            }.onSuccess {
                recorder.value = mr
                recordFile.value = file
                recordStart = SystemClock.elapsedRealtime()
            }.onFailure {
                mr.release()
                file.delete()
                error.value = describeError(it)
            }
            return
        }
        val file = recordFile.value
        recorder.value = null
        recordFile.value = null
        // stop() throws when nothing was recorded (e.g. a very short tap); such a file is not sent.
        val stopped = runCatching { active.stop() }.isSuccess
        active.release()
        if (stopped && file != null && file.length() > 0) {
            sendFile(file, "audio/mp4", SystemClock.elapsedRealtime() - recordStart, ContentAttachmentData.Type.AUDIO)
        } else {
            file?.delete()
            error.value = "Не удалось записать голосовое сообщение"
        }
    }
    // Asked on the first voice message; once granted, the recording starts.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) toggleVoice()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        room.roomSummary()?.displayName ?: roomId,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    ChatTopBarActions(
                        onConference = { navController.navigate("conference/" + Uri.encode(roomId)) },
                        inviteOpen = inviteOpen,
                        pickerOpen = pickerOpen,
                        menuOpen = menuOpen,
                        roomId = roomId,
                        room = room,
                        leaveConfirm = leaveConfirm,
                    )
                },
            )
        },
    ) { padding ->
        val rows = remember(events) { chatRows(events, session.myUserId) }
        Column(modifier = Modifier.fillMaxSize().padding(padding).imePadding()) {
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), reverseLayout = true) {
                items(rows, key = { it.key }) { row ->
                    when (row) {
                        is ChatRow.Call -> CallRow(row.record)
                        is ChatRow.Message -> MessageRow(
                            session = session,
                            event = row.event,
                            mine = row.event.root.senderId == session.myUserId,
                            onOpenVideo = { playing = row.event },
                            onRecover = { scope.launch { recoverEncryptedEvent(session, row.event) } },
                            onPlayAudio = {
                                // Downloaded off the main thread, then played.
                                scope.launchReporting(
                                    error,
                                    { attachmentContent(row.event)?.let { session.fileService().downloadFile(it) } },
                                ) { it?.let(::playAudio) }
                            },
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Сообщение") },
                    maxLines = 4,
                )
                // Typed text gets the send button; an empty field gets the voice and round video buttons.
                if (text.isNotBlank()) {
                    IconButton(onClick = {
                        val body = text.trim()
                        text = ""
                        scope.launchReporting(error, { room.sendService().sendTextMessage(body) })
                    }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
                } else {
                    IconButton(onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        // Stopping a running recording needs no permission.
                        if (recorder.value == null && !granted) {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            toggleVoice()
                        }
                    }) {
                        if (recorder.value != null) {
                            Icon(
                                Icons.Filled.Stop,
                                contentDescription = "Отправить голосовое",
                                tint = MaterialTheme.colorScheme.error,
                            )
                        } else {
                            Icon(Icons.Filled.Mic, contentDescription = "Голосовое сообщение")
                        }
                    }
                    // Off while a voice message records, as both would use the microphone.
                    IconButton(onClick = { circleOpen = true }, enabled = recorder.value == null) {
                        Icon(Icons.Filled.RadioButtonChecked, contentDescription = "Видео-кружок")
                    }
                }
            }
        }
    }

    if (circleOpen) {
        CircleRecordDialog(onDismiss = { circleOpen = false }) { file, durationMs, _, _ ->
            circleOpen = false
            sendFile(file, "video/mp4", durationMs, ContentAttachmentData.Type.VIDEO)
        }
    }
    playing?.let { CircleVideoPlayerDialog(session = session, event = it, onClose = { playing = null }) }
    if (inviteOpen.value) {
        UserSearchDialog(
            session = session,
            actionLabel = "пригласить",
            onPick = { room.membershipService().invite(it) },
            onDismiss = { inviteOpen.value = false },
        )
    }
    if (pickerOpen.value) {
        // The contact is sent as a matrix.to link in a text message.
        UserSearchDialog(
            session = session,
            actionLabel = "отправить контакт",
            onPick = { userId ->
                withContext(Dispatchers.IO) {
                    room.sendService().sendTextMessage("Контакт: https://matrix.to/#/$userId")
                }
            },
            onDismiss = { pickerOpen.value = false },
        )
    }
    if (leaveConfirm.value) {
        AlertDialog(
            onDismissRequest = { leaveConfirm.value = false },
            title = { Text("Покинуть комнату?") },
            text = { Text("Комната пропадёт из списка чатов.") },
            confirmButton = {
                TextButton(onClick = {
                    leaveConfirm.value = false
                    scope.launchReporting(error, { session.roomService().leaveRoom(roomId) }) {
                        navController.popBackStack()
                    }
                }) { Text("Покинуть") }
            },
            dismissButton = { TextButton(onClick = { leaveConfirm.value = false }) { Text("Отмена") } },
        )
    }
    ErrorDialog(error)
}

/** The room menu: 1:1 calls in a direct room, the conference, and leaving (after confirmation). */
@Composable
internal fun ColumnScope.ChatMenuContent(
    roomId: String,
    room: Room,
    onConference: () -> Unit,
    menuOpen: MutableState<Boolean>,
    leaveConfirm: MutableState<Boolean>,
) {
    val other = room.roomSummary()?.takeIf { it.isDirect }?.directUserId
    if (other != null) {
        for ((label, video) in listOf("Аудиозвонок" to false, "Видеозвонок" to true)) {
            // startCall switches the call state to DIALING, which takes ChatScreen to the call screen.
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    menuOpen.value = false
                    CallController.startCall(roomId, other, video)
                },
            )
        }
    }
    DropdownMenuItem(
        text = { Text("Конференция") },
        onClick = {
            menuOpen.value = false
            onConference()
        },
    )
    DropdownMenuItem(
        text = { Text("Покинуть комнату") },
        onClick = {
            menuOpen.value = false
            leaveConfirm.value = true
        },
    )
}

/** Key of a row in the chat list; a call's row is keyed by its call id. */
private val ChatRow.key: String
    get() = when (this) {
        is ChatRow.Message -> event.eventId
        is ChatRow.Call -> "call-" + record.callId
    }

/**
 * Turns a timeline (newest first) into rows, same order: messages and undecryptable events as
 * they are, each call's invite as one CallRecord built from the call's other events; the rest of
 * the m.call.* traffic and state events are left out.
 */
internal fun chatRows(events: List<TimelineEvent>, myUserId: String): List<ChatRow> {
    val calls = events.filter { it.root.getClearType().startsWith("m.call.") }
        .groupBy { it.root.clearContent?.get("call_id") as? String }
    return events.mapNotNull { event ->
        when (event.root.getClearType()) {
            "m.room.message", "m.room.encrypted" -> ChatRow.Message(event)
            "m.call.invite" -> {
                val callId = event.root.clearContent?.get("call_id") as? String ?: return@mapNotNull null
                val related = calls[callId].orEmpty()
                // The call's newest event of that type, as the list is newest first.
                fun at(type: String) = related.firstOrNull { it.root.getClearType() == type }?.root
                // A call with a video section in its offer counts as a video call.
                val sdp = (event.root.clearContent?.get("offer") as? Map<*, *>)?.get("sdp") as? String
                ChatRow.Call(
                    CallRecord(
                        callId = callId,
                        invite = event,
                        outgoing = event.root.senderId == myUserId,
                        video = sdp?.contains("m=video") == true,
                        answeredAt = at("m.call.answer")?.originServerTs,
                        endedAt = (at("m.call.hangup") ?: at("m.call.reject"))?.originServerTs,
                        endReason = at("m.call.hangup")?.clearContent?.get("reason") as? String,
                        rejected = at("m.call.reject") != null,
                    ),
                )
            }
            else -> null
        }
    }
}

/** One line of the chat for a call: its direction, kind and outcome (or length). */
@Composable
private fun CallRow(record: CallRecord) {
    val kind = if (record.video) "видеозвонок" else "звонок"
    val status = when {
        record.rejected -> "отклонён"
        record.answeredAt != null && record.endedAt != null ->
            formatDuration(((record.endedAt - record.answeredAt) / 1000).toInt())
        record.answeredAt != null -> "идёт"
        record.endedAt != null -> if (record.outgoing) "без ответа" else "пропущен"
        else -> "вызов…"
    }
    Text(
        (if (record.outgoing) "Исходящий " else "Входящий ") + "$kind · $status",
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One message: a bubble (own ones on the right) or a round video's thumb. A tap plays a voice
 * message or asks for the keys of one that can't be decrypted.
 */
@Composable
private fun MessageRow(
    session: Session,
    event: TimelineEvent,
    mine: Boolean,
    onOpenVideo: () -> Unit,
    onRecover: () -> Unit,
    onPlayAudio: () -> Unit,
) {
    // Null for an event that could not be decrypted.
    val content = event.root.clearContent
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        if (!mine) {
            Text(event.senderInfo.displayName ?: event.senderInfo.userId, style = MaterialTheme.typography.labelSmall)
        }
        if (content?.get("msgtype") == "m.video") {
            CircleVideoThumb(session = session, event = event, onOpen = onOpenVideo)
            return@Column
        }
        // info.duration is in milliseconds.
        val duration = ((content?.get("info") as? Map<*, *>)?.get("duration") as? Number)?.toInt()?.div(1000)
        val (label, onClick) = when {
            content == null -> "🔒 Не удалось расшифровать сообщение. Нажмите, чтобы запросить ключи." to onRecover
            content["msgtype"] == "m.audio" -> "▶ Голосовое сообщение ${formatDuration(duration ?: 0)}" to onPlayAudio
            else -> (content["body"] as? String).orEmpty() to null
        }
        Box(
            modifier = Modifier.widthIn(max = 300.dp)
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .clickable(enabled = onClick != null) { onClick?.invoke() }
                .padding(10.dp, 6.dp),
        ) { Text(label) }
    }
}

/** Plays a downloaded voice message once. */
private fun playAudio(file: File) {
    MediaPlayer().apply {
        setDataSource(file.absolutePath)
        setOnCompletionListener { it.release() }
        prepare()
        start()
    }
}
