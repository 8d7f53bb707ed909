/*
 * Rooms list (invites, create, join), chat (text, invite, contact, voice, round video, undecryptable), Telegram
 * search and the bot chat, message notifications and profile, driven through MainActivity as the signed-in user
 * while a second user (bob) acts through the SDK stand-in.
 */
package com.evvetix.app.ui

import android.Manifest
import android.app.NotificationManager
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.TextureView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import com.evvetix.app.App
import com.evvetix.app.MatrixSession
import com.evvetix.app.TestEnv
import com.evvetix.app.firstOf
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.events.model.Event
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.create.CreateRoomParams
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams
import org.gallarel.android.sdk.api.session.room.timeline.SenderInfo
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

// A window wider than Robolectric's default 320dp keeps dialogs with a text field from ever idling.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class RoomsChatTest {
    // Effects resume on the test thread: by default a server reply finishing on another thread runs
    // the composition there too, racing the main thread.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Read from TestEnv on each use rather than captured once, so every access sees whatever
     * server TestEnv holds at that moment.
     */
    private val server get() = TestEnv.server
    private val pw = "pw-12345"
    /**
     * Suffix for the user names and the encrypted event's transaction id, so each test instance
     * asks the server for new accounts: a nanoTime of 123456789012 gives 56789012 and the users
     * bob56789012 and alice56789012.
     */
    private val n = System.nanoTime() % 100_000_000
    private lateinit var me: Session
    private lateinit var bob: Session

    @Before fun setUp() {
        val app = App.instance
        // The app is reported as already exempt from battery optimization and allowed to post
        // notifications before alice signs in, so the notification test can see what the app
        // posts.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.addUser("bob$n", pw, "Bob")
        server.addUser("alice$n", pw, "Alice")
        // Bob signs in through the SDK helper below, not through the app, and keeps syncing so his
        // room summaries, read by latestBody and latestContent, follow what alice sends; alice
        // signs in last through TestEnv.login and is the session the screens run as.
        bob = login("bob$n").also { it.syncService().startSync(true) }
        me = runBlocking { TestEnv.login("alice$n", pw) }
    }

    @After fun tearDown() {
        // Only bob's sync is stopped here; the logout goes through MatrixSession.
        bob.syncService().stopSync()
        runBlocking { MatrixSession.logout() }
    }

    /**
     * getLoginFlow is called first so the login wizard is set up for this server before it signs
     * in with the device name test.
     */
    private fun login(user: String) = runBlocking {
        val auth = App.instance.matrix.authenticationService()
        auth.getLoginFlow(HomeServerConnectionConfig(server.baseUrl))
        auth.loginWizard.login(user, pw, "test")
    }

    /**
     * Every wait gives up after 20 seconds, and waitUntil then fails the test with a timeout.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(20_000, check)
    /**
     * Substring matching, so a node whose text merely contains the wanted words counts.
     */
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The voice-message control is taken as the sign that a chat is on screen; back waits for it
     * to disappear.
     */
    private fun waitChat() = until { rule.onAllNodesWithContentDescription("Голосовое сообщение").fetchSemanticsNodes().isNotEmpty() }
    // SetText without focusing the field: a focused field's blinking cursor keeps a dialog busy.
    private fun type(text: String, label: String? = null) = act(hasSetTextAction().let { if (label != null) it and hasText(label) else it }) {
        // SetText replaces the field's whole content; with a label only the field whose text also
        // matches it is chosen, otherwise the screen must hold exactly one text field.
        performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    }
    /** Waits for the node (moving the clock), then acts on it. */
    private fun act(matcher: SemanticsMatcher, action: SemanticsNodeInteraction.() -> Unit = { performClick() }) {
        // Waiting first lets the clock run until the node is composed; onNode then requires
        // exactly one match, so a matcher hitting two nodes fails here.
        until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(matcher).action()
    }
    private fun tap(text: String) = act(hasText(text))
    private fun tapIcon(description: String) = act(hasContentDescription(description))
    private fun back() {
        tapIcon("Назад")
        // Waits until the chat has left the screen, so the next step does not act on it.
        until { rule.onAllNodesWithContentDescription("Голосовое сообщение").fetchSemanticsNodes().isEmpty() }
    }
    private fun menu(item: String) {
        tapIcon("Меню")
        tap(item)
    }
    /**
     * Joined and invited rooms only: a room alice has left drops out, which
     * chatSendsReceivesAndLeaves relies on.
     */
    private fun summaries(s: Session) = s.roomService().getRoomSummaries(roomSummaryQueryParams { memberships = listOf(Membership.JOIN, Membership.INVITE) })
    /**
     * Content of the room's latest previewable event as decrypted; null when the room is not in
     * the summaries or has no such event.
     */
    private fun latestContent(s: Session, roomId: String) =
        summaries(s).firstOrNull { it.roomId == roomId }?.latestPreviewableEvent?.root?.clearContent
    /**
     * Null as well when the content has no body or it is not a string.
     */
    private fun latestBody(s: Session, roomId: String) = latestContent(s, roomId)?.get("body") as? String

    /** Bob's room, alice invited (and joined when [join]). */
    private fun bobRoom(name: String, join: Boolean = true): String = runBlocking {
        // Bob creates the room with alice already invited; the join goes through alice's SDK
        // session, not the UI.
        val id = bob.roomService().createRoom(CreateRoomParams().apply {
            this.name = name
            invitedUserIds += me.myUserId
        })
        if (join) me.roomService().joinRoom(id)
        id
    }
    private fun openFromList(name: String) {
        waitText(name)
        // A row that is still an invite does not open.
        until { rule.onAllNodesWithText("Принять").fetchSemanticsNodes().isEmpty() }
        tap(name)
        waitChat()
    }
    /** A raw client-server API call as bob; returns the body. */
    private fun bobRequest(path: String, method: Request.Builder.() -> Unit = {}): String {
        // Goes past the SDK straight to the client-server API with bob's access token; with no
        // method block the builder sends a GET.
        val request = Request.Builder().url("${server.baseUrl}/_matrix/client/v3/$path")
            .header("Authorization", "Bearer ${bob.http.accessToken}").apply(method)
        // The body is returned whatever the status code, and use closes the response.
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }
    /**
     * Bob's SDK must already know the room, as getRoom is asserted non-null.
     */
    private fun bobSays(roomId: String, text: String) = bob.roomService().getRoom(roomId)!!.sendService().sendTextMessage(text)

    @Test fun roomsListShowsInvitesJoinsAndOpens() {
        // Left as an invite so the list shows it with the inviter and an accept button.
        bobRoom("Встреча", join = false)
        waitText("Приглашение от @bob$n")
        tap("Принять")
        openFromList("Встреча")
        waitText("Встреча")
    }

    @Test fun createAndJoinRoomsOpenThem() {
        menu("Create room")
        type("Планёрка", "Название")
        tap("Создать")
        waitChat()
        // The summary proves the room exists for alice on the server side, not only on screen.
        until { summaries(me).any { it.displayName == "Планёрка" } }
        back()
        // Bob makes a public room from another client; alice is not invited.
        val roomId = JSONObject(bobRequest("createRoom") {
            post("""{"name":"Открытая","preset":"public_chat"}""".toRequestBody("application/json".toMediaType()))
        }).getString("room_id")
        menu("Join room")
        type(roomId, "!id:сервер или #алиас:сервер")
        tap("Войти")
        waitChat()
        until { summaries(me).any { it.roomId == roomId && it.membership == Membership.JOIN } }
    }

    @Test fun chatInvitesAndForwardsAContact() {
        // Carol must exist before a search for her can find her.
        server.addUser("carol$n", pw, "Carol")
        val roomId = bobRoom("Команда")
        openFromList("Команда")
        // Types her full login so the search returns her, picks the row shown by her display name
        // and waits for the picker to close.
        fun pickCarol() {
            type("carol$n", "Имя или @user:server")
            tap("Carol")
            until { rule.onAllNodesWithText("Выбрать пользователя").fetchSemanticsNodes().isEmpty() }
        }
        // Carol syncs only long enough to see the invite arrive, then stops, since nothing else
        // here reads her state.
        val carol = login("carol$n").also { it.syncService().startSync(true) }
        tapIcon("Add member")
        // One character brings up the minimum-length hint instead of a search.
        type("c", "Имя или @user:server")
        waitText("Введите минимум 2 символа для поиска.")
        pickCarol()
        until { carol.roomService().getRoomSummaries(roomSummaryQueryParams { memberships = listOf(Membership.INVITE) }).any { it.roomId == roomId } }
        carol.syncService().stopSync()
        tapIcon("Forward contact")
        pickCarol()
        // The forwarded contact arrives in bob's view of the room as a text body holding a
        // matrix.to link to carol.
        until { latestBody(bob, roomId) == "Контакт: https://matrix.to/#/@carol$n:localhost" }
    }

    @Test fun telegramSearchFindsPeopleThroughTheBotAndOpensTheChat() {
        menu("Telegram")
        type("Volkova", "Поиск по имени в Telegram")
        tap("Искать")
        tap("Anna Volkova")
        // While the bot answers, the dialog says what it is doing.
        waitText("Создаю чат с Anna Volkova")
        waitChat()
        waitText("Anna Volkova")
    }

    @Test fun botMenuOpensTheBotChat() {
        menu("Bot")
        tap("Открыть чат")
        waitChat()
        // The bot chat is checked as a direct room with the bot's user id in alice's session.
        until { me.roomService().getExistingDirectRoomWithUser("@telegrambot:localhost") != null }
    }

    @Test fun chatSendsReceivesAndLeaves() {
        val roomId = bobRoom("Чат")
        openFromList("Чат")
        bobSays(roomId, "Привет от Боба")
        waitText("Привет от Боба")
        type("Привет, Боб")
        tapIcon("Отправить")
        // Bob's summary showing the text proves it reached the server; the next wait proves
        // alice's own screen shows it too.
        until { latestBody(bob, roomId) == "Привет, Боб" }
        waitText("Привет, Боб")
        tapIcon("Room menu")
        tap("Покинуть комнату")
        tap("Покинуть")
        // Leaving removes the room from both the joined and the invited lists.
        until { summaries(me).none { it.roomId == roomId } }
        waitText("Чаты")
    }

    @Test fun chatShowsVoiceRoundVideoAndUndecryptable() {
        // Every media player the app creates reports a 1000 ms duration and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val roomId = bobRoom("Медиа")
        val send = bob.roomService().getRoom(roomId)!!.sendService()
        for ((name, type) in listOf("voice.m4a" to ContentAttachmentData.Type.AUDIO, "circle.mp4" to ContentAttachmentData.Type.VIDEO)) {
            // 2048 bytes of a repeating byte pattern, enough to upload and download; they are not
            // real audio or video.
            val file = File(App.instance.cacheDir, name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
            send.sendMedia(ContentAttachmentData(file.length(), 3_000, "application/octet-stream", name, Uri.fromFile(file), type), false, emptySet())
        }
        // An encrypted event whose ciphertext no session here can decrypt, sent with a transaction
        // id unique to this run; the chat is expected to show it as undecryptable.
        bobRequest("rooms/${Uri.encode(roomId)}/send/m.room.encrypted/t$n") {
            put("""{"algorithm":"m.megolm.v1.aes-sha2","ciphertext":"AAAA","session_id":"s1"}""".toRequestBody("application/json".toMediaType()))
        }
        openFromList("Медиа")
        // Downloads land here under names that end with the original file name.
        val media = File(App.instance.cacheDir, "sdk_media")
        fun downloaded(name: String) = media.listFiles().orEmpty().any { it.name.endsWith(name) }
        // The thumb downloads the video by itself; the player dialog shows it.
        until { downloaded("circle.mp4") }
        var player: MediaPlayer? = null
        // The listener keeps the player the dialog creates, so the test can fire that player's
        // video-size callback below.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        tap("Видео")
        waitText("Закрыть")
        // The device gives the round view its surface and then the video's size: a wide video
        // fills the circle at its own aspect, cropped at the sides.
        val view = ShadowDialog.getLatestDialog().window!!.decorView.firstOf(TextureView::class.java)!!
        // Hands the view a surface at its current size, as a device would once the view is laid
        // out.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), view.width, view.height)
        // The listener sits in a private field of the player, so it is read by reflection and
        // called with a 1920x1080 size.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(player, "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(player, 1920, 1080)
        // getTransform(null) returns a new matrix holding the view's transform. With the video's
        // aspect 1920/1080 = 16/9, an x scale of about 1.778 against a y scale of 1 means the
        // height fits and the width runs past the sides.
        val scale = FloatArray(9).also { view.getTransform(null).getValues(it) }
        assertEquals(16 / 9f, scale[Matrix.MSCALE_X], 0.001f)
        assertEquals(1f, scale[Matrix.MSCALE_Y], 0.001f)
        tap("Закрыть")
        // The tap is followed by a wait for the voice file to reach the media folder.
        act(hasText("Голосовое сообщение", substring = true))
        until { downloaded("voice.m4a") }
        // The later check uses exact matching, so the row's own longer text does not count; only a
        // node reading exactly Не удалось after the tap would fail it.
        act(hasText("Не удалось расшифровать", substring = true))
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Не удалось").fetchSemanticsNodes().isEmpty())
    }

    /**
     * This test alone runs MediaRecorder through WritingMediaRecorder, so recordings leave a file
     * and a duration.
     */
    @Test @Config(shadows = [WritingMediaRecorder::class])
    fun voiceAndRoundVideoAreRecordedAndSent() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // One camera with default characteristics, id 0, so the round-video recorder has a camera
        // to open.
        shadowOf(App.instance.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val roomId = bobRoom("Запись")
        openFromList("Запись")
        // msgtype of the latest event in bob's view of the room: m.audio after the voice message,
        // m.video after the round video.
        fun latestMsgtype() = latestContent(bob, roomId)?.get("msgtype")
        tapIcon("Голосовое сообщение")
        tapIcon("Отправить голосовое")
        until { latestMsgtype() == "m.audio" }
        tapIcon("Видео-кружок")
        waitText("Записать")
        // Without a GPU the preview never gets a surface; the test gives it one.
        ShadowDialog.getLatestDialog().window!!.decorView.firstOf(TextureView::class.java)!!.setSurfaceTexture(SurfaceTexture(false))
        tap("Записать")
        waitText("● Запись")
        // Two seconds pass on the main looper while recording and Robolectric's clock moves with
        // it, so WritingMediaRecorder records a length of about 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        tap("Отправить")
        until { latestMsgtype() == "m.video" }
        // The sent round video also shows up in alice's chat under Видео.
        until { rule.onAllNodes(hasText("Видео")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun messageInAnotherRoomNotifiesAndItsTapOpensTheRoom() {
        // Alice stays on the rooms list, so the room with bob's message is not the open one.
        val roomId = bobRoom("Новости")
        waitText("Новости")
        val manager = App.instance.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        bobSays(roomId, "Свежая новость")
        // single() below expects exactly one notification, the one for bob's message.
        until { notifications.allNotifications.isNotEmpty() }
        // The notification's PendingIntent is unwrapped to the intent it would start.
        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(roomId, intent.getStringExtra(MainActivity.EXTRA_ROOM_ID))
        // Its tap opens the room, and the open room does not notify.
        manager.cancelAll()
        ActivityScenario.launch<MainActivity>(intent).use {
            waitChat()
            waitText("Свежая новость")
            bobSays(roomId, "Ещё одна")
            waitText("Ещё одна")
            // Real time for any notification to arrive before asserting none did.
            Thread.sleep(1_500)
            assertTrue(notifications.allNotifications.isEmpty())
        }
    }

    @Test fun profileChangesDisplayNameAndProtectsHistory() {
        menu("Profile")
        until { rule.onAllNodes(hasText("Alice")).fetchSemanticsNodes().isNotEmpty() }
        // The new name is checked on the server through alice's session, not just on screen.
        type("Алиса", "Отображаемое имя")
        tap("Сохранить имя")
        until { runBlocking { me.profileService().getDisplayName(me.myUserId) } == "Алиса" }
        // Turning on history protection takes the account password.
        type(pw, "Пароль аккаунта")
        tap("Включить защиту истории")
        waitText("Защита истории включена")
    }
}

/** Robolectric's MediaRecorder writes nothing; this one leaves a file and its length, as the microphone or camera would. */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Elapsed realtime when start was called; stop measures the length from it.
     */
    private var startedAt = 0L
    @Implementation override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }
    @Implementation override fun stop() {
        super.stop()
        // 4096 bytes go to the path given through setOutputFile, so the file exists and is not
        // empty.
        File(outputPath).writeBytes(ByteArray(4096) { it.toByte() })
        val length = SystemClock.elapsedRealtime() - startedAt
        // The duration is registered for that path, so a MediaMetadataRetriever opened on it
        // reports the recorded length: started at 10000 and stopped at 12000 gives 2000.
        ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, length.toString())
    }
}

/**
 * Plain JUnit with no Robolectric runner: chatRows and formatDuration are tested on their own.
 */
class ChatRowsTest {
    private fun event(id: String, type: String, content: Map<String, Any>, sender: String = "@a:x", ts: Long = 0) =
        TimelineEvent(id, Event(type, id, content, ts, sender), SenderInfo(sender, null))

    @Test fun callEventsFoldIntoOneRecordAtTheInvite() {
        // Listed newest first, the order chatRows takes them in.
        val newestFirst = listOf(
            event("5", "m.room.message", mapOf("msgtype" to "m.text", "body" to "пока")),
            event("4", "m.call.hangup", mapOf("call_id" to "c1", "reason" to "user_hangup"), ts = 70_000),
            event("3", "m.call.candidates", mapOf("call_id" to "c1")),
            event("2", "m.call.answer", mapOf("call_id" to "c1"), sender = "@b:x", ts = 5_000),
            event("1", "m.call.invite", mapOf("call_id" to "c1", "offer" to mapOf("sdp" to "v=0\nm=audio\nm=video")), ts = 1_000),
            event("0", "m.room.member", mapOf("membership" to "join")),
        )
        // Six events give two rows: the text message first and one call row for c1 that takes in
        // the invite, answer, candidates and hangup; the member event makes no row of its own.
        val rows = chatRows(newestFirst, "@a:x")
        assertEquals(2, rows.size)
        val call = (rows[1] as ChatRow.Call).record
        // The record holds the invite event itself, the answer's time 5000, the hangup's time
        // 70000 and its reason.
        assertEquals(CallRecord("c1", newestFirst[4], true, true, 5_000, 70_000, "user_hangup", false), call)
        // (70000 − 5000) / 1000 = 65 seconds, shown as 1:05.
        assertEquals("1:05", formatDuration(((call.endedAt!! - call.answeredAt!!) / 1000).toInt()))
    }
}
