/*
 * Tests of the SDK stand-in's rules against the homeserver stand-in: registration stages and a
 * session that survives a restart, the 401 of an email not yet validated, key backup (404 when
 * there is none, a wrong passphrase refused, restore counts), a message and a file between two
 * users (the first sync measured), the display name and the user directory.
 */
package org.gallarel.android.sdk

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import homeserver.Homeserver
import homeserver.RegistrationMode
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionSpec
import okhttp3.Request
import org.gallarel.android.sdk.api.Matrix
import org.gallarel.android.sdk.api.MatrixConfiguration
import org.gallarel.android.sdk.api.SyncConfig
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.registration.RegisterThreePid
import org.gallarel.android.sdk.api.auth.registration.RegistrationResult
import org.gallarel.android.sdk.api.auth.registration.Stage
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig
import org.gallarel.android.sdk.api.failure.Failure
import org.gallarel.android.sdk.api.metrics.MetricPlugin
import org.gallarel.android.sdk.api.provider.RoomDisplayNameFallbackProvider
import org.gallarel.android.sdk.api.session.content.ContentAttachmentData
import org.gallarel.android.sdk.api.session.crypto.keysbackup.KeysBackupLastVersionResult
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams
import org.gallarel.android.sdk.api.session.room.timeline.Timeline
import org.gallarel.android.sdk.api.session.room.timeline.TimelineEvent
import org.gallarel.android.sdk.api.session.room.timeline.TimelineSettings
import org.gallarel.android.sdk.internal.network.okHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric tests that drive the SDK through Matrix and its authentication service against a
 * Homeserver started for each test under the name localhost. auth builds a fresh Matrix instance
 * every time it is called and fetches the server's login flow. Calling it again after a login is
 * how a test stands for an app restart, through lastAuthenticatedSession. login first adds the
 * user to the server with password pw, then signs in and returns the session. Tests that depend on
 * sync poll with await instead of waiting on a result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkStandInTest {
    private val hs = Homeserver("localhost").start()
    /**
     * Implements RoomDisplayNameFallbackProvider reflectively: methods returning List give an
     * empty list, and every other method gives its first argument as text, or an empty string when
     * there is none.
     */
    private val names = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RoomDisplayNameFallbackProvider::class.java)) { _, m, a ->
        if (m.returnType == List::class.java) emptyList<String>() else a?.firstOrNull()?.toString() ?: ""
    } as RoomDisplayNameFallbackProvider

    @After
    fun stop() = hs.stop()

    /**
     * MatrixConfiguration takes its arguments by position. plugins fills the metric plugin slot,
     * which is how messagesAndFilesReachTheInvitedUser counts erin's first sync.
     */
    private suspend fun auth(plugins: List<MetricPlugin> = emptyList()) =
        Matrix(ApplicationProvider.getApplicationContext(), MatrixConfiguration("test", MXCryptoConfig(), "", "", emptyList(), null, null,
            ConnectionSpec.MODERN_TLS, false, null, names, false, emptyList(), SyncConfig(), plugins, null, null))
        .authenticationService().also { it.getLoginFlow(HomeServerConnectionConfig.Builder().withHomeServerUri(hs.baseUrl).build()) }

    private suspend fun login(name: String, plugins: List<MetricPlugin> = emptyList()) =
        hs.addUser(name, "pw").let { auth(plugins).loginWizard.login(name, "pw", "test") }

    /**
     * Checks up to 100 times, 100 ms apart, so for about 10 seconds, then fails with the name of
     * what it waited for.
     */
    private fun await(what: String, check: () -> Boolean) {
        repeat(100) { if (check()) return else Thread.sleep(100) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun registrationWalksTheStagesAndTheSessionSurvivesARestart() = runBlocking {
        hs.registration = RegistrationMode.TERMS
        val wizard = auth().registrationWizard
        // In TERMS mode the server offers terms, then dummy. Each wizard call completes one stage,
        // and the last call returns the session.
        val first = wizard.createAccount("alice", "pw", "test") as RegistrationResult.FlowResponse
        assertEquals(listOf(Stage.Terms, Stage.Dummy), first.flowResult.missingStages)
        assertEquals(listOf(Stage.Dummy), (wizard.acceptTerms() as RegistrationResult.FlowResponse).flowResult.missingStages)
        assertEquals("@alice:localhost", (wizard.dummy() as RegistrationResult.Success).session.myUserId)
        // A new Matrix instance finds the session that registration stored; after signOut, a new
        // instance finds none.
        val restored = auth().lastAuthenticatedSession!!
        assertEquals("@alice:localhost", restored.myUserId)
        restored.signOutService().signOut(true, false)
        assertNull(auth().lastAuthenticatedSession)
    }

    @Test
    fun emailStageIsA401UntilTheLinkIsOpened() = runBlocking {
        hs.registration = RegistrationMode.EMAIL
        val wizard = auth().registrationWizard
        val first = wizard.createAccount("bob", "pw", "test") as RegistrationResult.FlowResponse
        assertEquals(listOf(Stage.Email), first.flowResult.missingStages)
        // The server answers the email stage with 401 until the link is opened, and the failure
        // arrives as Failure.ServerError carrying that code.
        val pending = runCatching { wizard.addThreePid(RegisterThreePid.Email("bob@example.org")) }.exceptionOrNull()
        assertEquals(401, (pending as Failure.ServerError).httpCode)
        // The printed link is opened with the SDK's own okHttpClient, as a user would open it;
        // only the request matters, so the response is just closed.
        okHttpClient.newCall(Request.Builder().url(hs.validationLinks.last()).build()).execute().close()
        assertTrue(wizard.checkIfEmailHasBeenValidated(0) is RegistrationResult.Success)
    }

    @Test
    fun keyBackupIsCreatedTrustedByPassphraseAndRestored() = runBlocking {
        val carol = login("carol")
        val first = carol.cryptoService().keysBackupService()
        assertEquals(KeysBackupLastVersionResult.NoKeysBackup, first.getCurrentVersion())
        val created = first.createKeysBackupVersion(first.prepareKeysBackupVersion("secret", null)).version
        val key = mapOf("first_message_index" to 0, "forwarded_count" to 0, "is_verified" to 1, "session_data" to mapOf("ciphertext" to "x"))
        // One key is put into the new version over raw HTTP, so there is exactly one key to
        // restore.
        carol.http.call("PUT", "client/v3/room_keys/keys?version=$created", mapOf("rooms" to mapOf("!r:localhost" to mapOf("sessions" to mapOf("s1" to key)))))
        // A second device of carol starts with the backup not usable. A wrong passphrase fails,
        // and only the right one makes the backup usable.
        val backup = auth().loginWizard.login("carol", "pw", "second device").cryptoService().keysBackupService()
        val version = (backup.getCurrentVersion() as KeysBackupLastVersionResult.KeysBackup).keysVersionResult
        assertFalse(backup.getKeysBackupTrust(version).usable)
        assertTrue(runCatching { backup.trustKeysBackupVersionWithPassphrase(version, "wrong") }.isFailure)
        backup.trustKeysBackupVersionWithPassphrase(version, "secret")
        assertTrue(backup.getKeysBackupTrust(version).usable)
        assertEquals(1, backup.restoreKeyBackupWithPassword(version, "secret", null, null, null).successfullyNumberOfImportedKeys)
        // After trusting by passphrase, the second device holds the same recovery key as the
        // device that created the backup.
        assertEquals(first.getKeyBackupRecoveryKeyInfo()?.recoveryKey, backup.getKeyBackupRecoveryKeyInfo()?.recoveryKey)
    }

    @Test
    fun messagesAndFilesReachTheInvitedUser() = runBlocking {
        // Counts finished transactions. Only erin's session is given this plugin, so the count
        // covers her syncing alone.
        val firstSync = object : MetricPlugin {
            var finished = 0
            override fun startTransaction() {}
            override fun finishTransaction() { finished++ }
            override fun onError(throwable: Throwable) {}
        }
        val dave = login("dave")
        val erin = login("erin", listOf(firstSync))
        val roomId = dave.roomService().createDirectRoom("@erin:localhost")
        val send = dave.roomService().getRoom(roomId)!!.sendService()
        send.sendTextMessage("привет")
        val clip = File.createTempFile("clip", ".mp4").apply { writeText("кадры") }
        // Both the text and the video are sent before erin starts syncing, so she must find them
        // in the room after joining.
        send.sendMedia(ContentAttachmentData(clip.length(), 0, "video/mp4", "clip.mp4", Uri.fromFile(clip), ContentAttachmentData.Type.VIDEO), false, emptySet())
        erin.syncService().startSync(true)
        await("the invite") {
            erin.roomService().getRoomSummaries(roomSummaryQueryParams { memberships = listOf(Membership.INVITE) }).any { it.roomId == roomId && it.isDirect }
        }
        erin.roomService().joinRoom(roomId)
        var events = emptyList<TimelineEvent>()
        // The listener keeps the latest snapshot. messages() reads it on every call, so each await
        // sees new events.
        erin.roomService().getRoom(roomId)!!.timelineService().createTimeline(null, TimelineSettings(20)).apply {
            addListener(object : Timeline.Listener {
                override fun onTimelineUpdated(snapshot: List<TimelineEvent>) { events = snapshot }
            })
            start()
        }
        val messages = { events.filter { it.root.type == "m.room.message" }.map { it.root.clearContent.orEmpty() } }
        // The snapshot lists the newest event first: the video is at index 0, and the text sent
        // before it is at index 1.
        await("the video") { messages().firstOrNull()?.get("msgtype") == "m.video" }
        assertEquals("привет", messages()[1]["body"])
        // Only body and url are filled in. The url is the mxc address the sender uploaded, which
        // is fetched back through erin's file service.
        val video = MessageVideoContent(body = "clip.mp4", url = messages()[0]["url"] as String)
        assertEquals("кадры", erin.fileService().downloadFile(video).readText())
        // Exactly one transaction finished during the test, even though erin's sync kept running.
        assertEquals(1, firstSync.finished)
        erin.close()
    }

    @Test
    fun displayNameIsSetAndUsersAreFound() = runBlocking {
        val frank = login("frank")
        frank.profileService().setDisplayName(frank.myUserId, "Фрэнк")
        assertEquals("Фрэнк", frank.profileService().getDisplayName(frank.myUserId))
        hs.addUser("grace", "pw")
        // The term is part of grace's localpart; the server matches it anywhere in an id or
        // display name and ignores case.
        assertEquals(listOf("@grace:localhost"), frank.userService().searchUsersDirectory("grac", 10, setOf(frank.myUserId)).map { it.userId })
    }
}
