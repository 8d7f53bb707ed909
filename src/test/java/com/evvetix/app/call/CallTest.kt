/*
 * 1:1 calls as users make them: alice in the app (MainActivity), bob's phone played by his SDK
 * session and a stand-in peer connection, both on the homeserver stand-in.
 */
package com.evvetix.app.call

import android.Manifest
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evvetix.app.App
import com.evvetix.app.CallController
import com.evvetix.app.CallController.Phase
import com.evvetix.app.MatrixSession
import com.evvetix.app.TestEnv
import com.evvetix.app.ui.MainActivity
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.call.CallListener
import org.gallarel.android.sdk.api.session.call.MxCall
import org.gallarel.android.sdk.api.session.room.model.Membership
import org.gallarel.android.sdk.api.session.room.model.call.CallAnswerContent
import org.gallarel.android.sdk.api.session.room.model.call.CallCandidate
import org.gallarel.android.sdk.api.session.room.model.call.CallHangupContent
import org.gallarel.android.sdk.api.session.room.model.call.CallInviteContent
import org.gallarel.android.sdk.api.session.room.model.call.CallRejectContent
import org.gallarel.android.sdk.api.session.room.roomSummaryQueryParams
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
import org.robolectric.shadows.ShadowToneGenerator
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class CallTest {
    /**
     * The rule launches MainActivity for every test, so each test starts from the app's first
     * screen.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val pw = "pw-12345"
    private val n = System.nanoTime() % 100_000_000
    private lateinit var me: Session
    private lateinit var bob: Session
    private lateinit var roomId: String
    /**
     * One BobPhone per test instance, holding one peer connection for all of that test's calls.
     */
    private val phone = BobPhone()

    @Before fun setUp() {
        val app = App.instance
        // The shadows report the app as exempt from battery optimisation and grant notification,
        // microphone and camera permissions, so the app finds them already held.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        TestEnv.server.addUser("bob$n", pw, "Bob")
        TestEnv.server.addUser("alice$n", pw, "Alice")
        // Bob logs in with the app's authentication service directly, as a second session beside
        // the one MatrixSession holds for alice.
        bob = runBlocking {
            val auth = app.matrix.authenticationService()
            auth.getLoginFlow(HomeServerConnectionConfig(TestEnv.server.baseUrl))
            auth.loginWizard.login("bob$n", pw, "test")
        }
        // The listener is in place before syncing starts, so call events from bob's first sync
        // already reach it.
        bob.callSignalingService().addCallListener(phone)
        bob.syncService().startSync(true)
        me = runBlocking { TestEnv.login("alice$n", pw) }
        // Alice creates the direct room and bob joins it at once, so both sides hold JOIN
        // membership before any call.
        roomId = runBlocking { me.roomService().createDirectRoom(bob.myUserId).also { bob.roomService().joinRoom(it) } }
    }

    /**
     * Stops bob's sync, resets the call state on the UI thread and logs alice out, so the next
     * test starts without a session or a call.
     */
    @After fun tearDown() {
        bob.syncService().stopSync()
        rule.runOnUiThread { CallController.reset() }
        runBlocking { MatrixSession.logout() }
    }

    /**
     * Every wait polls for up to 30 seconds and then fails the test.
     */
    private fun until(check: () -> Boolean) = rule.waitUntil(30_000, check)
    /**
     * Substring match, so a longer line that contains the text also counts.
     */
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun phase() = CallController.state.value.phase

    /** Alice opens the direct chat and picks a call from the room menu. */
    private fun callBobFromChat(kind: String) {
        // The chat row is found by the name Bob, so the wait holds until alice's summaries show
        // the room joined, marked direct and named after him.
        until {
            me.roomService().getRoomSummaries(roomSummaryQueryParams { memberships = listOf(Membership.JOIN) })
                .any { it.roomId == roomId && it.isDirect && it.displayName == "Bob" }
        }
        waitText("Bob")
        rule.onNodeWithText("Bob").performClick()
        until { rule.onAllNodesWithContentDescription("Room menu").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Room menu").performClick()
        rule.onNodeWithText(kind).performClick()
    }

    @Test fun callFromChatConnectsTogglesRecordsAndHangsUp() {
        callBobFromChat("Видеозвонок")
        waitText("Ожидание ответа")
        // A tone recorded by the shadow ToneGenerator shows the app played a sound while waiting
        // for the answer.
        until { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        // Bob answers with a video track, which is why remoteVideo is expected below.
        val call = phone.answerNext()
        // Both ends must report a connection: alice's published phase and bob's ICE state.
        until { phase() == Phase.CONNECTED && phone.connected }
        assertTrue(CallController.state.value.remoteVideo)

        rule.onNodeWithContentDescription("Микрофон").performClick()
        rule.onNodeWithContentDescription("Камера").performClick()
        rule.runOnUiThread { CallController.switchCamera() }
        // After the mic and camera buttons and one camera switch, all three flags must read false.
        CallController.state.value.let { assertEquals(listOf(false, false, false), listOf(it.micEnabled, it.cameraEnabled, it.frontCamera)) }

        rule.onNodeWithContentDescription("Записать звонок").performClick()
        // Gives the recorder this much real time to collect audio; the size check below relies on
        // it.
        Thread.sleep(600)
        rule.onNodeWithContentDescription("Остановить запись").performClick()
        val wav = File(CallController.state.value.recordedPath!!)
        // The recording must land in a directory of exactly this name.
        assertEquals("SUMYRAN", wav.parentFile!!.name)
        waitText("Запись сохранена")
        waitText(wav.name)
        RandomAccessFile(wav, "r").use { f ->
            fun le(at: Long) = f.apply { seek(at) }.let { (0 until 4).sumOf { i -> (it.read() shl (8 * i)).toLong() } }
            // The 44-byte WAV header holds the data length at offset 40 and the RIFF length at
            // offset 4; a 10044-byte file needs 10000 and 10036.
            assertEquals(f.length() - 44, le(40))
            assertEquals(f.length() - 8, le(4))
            // More than 9600 bytes of samples must follow the header.
            assertTrue(f.length() > 44 + 9600)
        }
        // At least one sample byte is non-zero, so the file is not all silence.
        assertTrue(wav.readBytes().drop(44).any { it != 0.toByte() })
        rule.onNodeWithText("Закрыть").performClick()

        // Hangs up from alice's side; bob's listener stores the call id of the hangup it receives.
        rule.runOnUiThread { CallController.hangUp() }
        until { phone.hungUp == call.callId }
        waitText("Звонок завершён")
        until { phase() == Phase.IDLE }
        waitText("Исходящий видеозвонок")
    }

    /**
     * Bob starts an audio call; alice accepts through CallController, and bob's hangup must end
     * the call with its status.
     */
    @Test fun incomingCallShowsScreenAndConnectsUntilPeerHangsUp() {
        waitText("Bob")
        val call = phone.call(bob, roomId, me.myUserId)
        waitText("Входящий звонок")
        assertEquals(Phase.INCOMING, phase())
        rule.runOnUiThread { CallController.accept() }
        until { phase() == Phase.CONNECTED && phone.connected }
        call.hangUp()
        until { phase() == Phase.ENDED }
        waitText("Собеседник завершил звонок")
    }

    @Test fun declinedCallsEndWithStatus() {
        // BobPhone now rejects the next invite in onCallInviteReceived without queuing it.
        phone.rejectNext = true
        callBobFromChat("Аудиозвонок")
        until { phase() == Phase.ENDED }
        waitText("Собеседник отклонил звонок")
        // Clears the ended call so the second half starts from a reset state.
        rule.runOnUiThread { CallController.reset() }

        phone.rejectNext = false
        val call = phone.call(bob, roomId, me.myUserId)
        until { phase() == Phase.INCOMING }
        // Alice declines; the wait holds until bob receives a reject carrying this call's id.
        rule.runOnUiThread { CallController.decline() }
        until { phone.rejected == call.callId }
        assertEquals("Звонок отклонён", CallController.state.value.status)
    }

    /** Bob's side: his SDK's call signalling and a stand-in peer connection, without the app. */
    private class BobPhone : CallListener {
        /**
         * Its peer connection below has no ICE servers, so only local host candidates are
         * gathered.
         */
        private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        /**
         * Invites arrive on the SDK's thread and are taken on the test thread, so every access
         * locks the list.
         */
        private val invites = mutableListOf<Pair<MxCall, String>>()
        var rejectNext = false
        @Volatile var connected = false
        @Volatile var hungUp: String? = null
        @Volatile var rejected: String? = null
        /**
         * The call local ICE candidates go out on; answerNext and call both set it before a local
         * description is applied, which is when gathering starts.
         */
        private var call: MxCall? = null
        private val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                call?.sendLocalCallCandidates(listOf(CallCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)))
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
                if (newState == PeerConnection.IceConnectionState.CONNECTED) connected = true
            }
        })!!.apply {
            // Bob always sends an audio track; a video track is added each time he answers with
            // answerNext.
            addTrack(factory.createAudioTrack("bob-audio", factory.createAudioSource(MediaConstraints())), listOf("bob"))
        }

        /**
         * Turns one callback-based SDP step into a blocking call: create steps return the
         * description, set steps return null, and either failure throws IllegalStateException from
         * await.
         */
        private fun step(block: (SdpObserver) -> Unit): SessionDescription? = runBlocking {
            val done = CompletableDeferred<SessionDescription?>()
            block(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) { done.complete(sdp) }
                override fun onSetSuccess() { done.complete(null) }
                override fun onCreateFailure(error: String) { done.completeExceptionally(IllegalStateException(error)) }
                override fun onSetFailure(error: String) { done.completeExceptionally(IllegalStateException(error)) }
            })
            done.await()
        }

        override fun onCallInviteReceived(mxCall: MxCall, callInviteContent: CallInviteContent) {
            // A rejected invite returns here and is never queued for answerNext.
            if (rejectNext) return mxCall.reject()
            // Only the offer SDP is kept beside the call; answerNext takes pairs in arrival order.
            synchronized(invites) { invites += mxCall to callInviteContent.offer!!.sdp!! }
        }

        /** Waits for alice's invite and answers it with audio and video. */
        fun answerNext(): MxCall {
            val start = System.currentTimeMillis()
            // Polls every 50 ms for up to 20 seconds; if no invite came, removeAt(0) below throws
            // and fails the test.
            while (synchronized(invites) { invites.isEmpty() } && System.currentTimeMillis() - start < 20_000) Thread.sleep(50)
            val (mxCall, offer) = synchronized(invites) { invites.removeAt(0) }
            call = mxCall
            // Order follows WebRTC negotiation: tracks first, then the remote offer, then an
            // answer built from both, applied locally before accept sends it.
            pc.addTrack(factory.createVideoTrack("bob-video", factory.createVideoSource(false)), listOf("bob"))
            step { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, offer)) }
            val answer = step { pc.createAnswer(it, MediaConstraints()) }!!
            step { pc.setLocalDescription(it, answer) }
            mxCall.accept(answer.description)
            return mxCall
        }

        /** Bob calls alice (audio). */
        fun call(bob: Session, roomId: String, alice: String): MxCall = runBlocking {
            // False asks for an audio-only call, matching the single audio track; the offer is
            // created and applied locally before offerSdp sends it.
            bob.callSignalingService().createOutgoingCall(roomId, alice, false).also { mxCall ->
                call = mxCall
                val offer = step { pc.createOffer(it, MediaConstraints()) }!!
                step { pc.setLocalDescription(it, offer) }
                mxCall.offerSdp(offer.description)
            }
        }

        override fun onCallAnswerReceived(callAnswerContent: CallAnswerContent) {
            // Alice's answer to an offer bob sent completes the negotiation for calls he started.
            step { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, callAnswerContent.answer!!.sdp!!)) }
        }

        /**
         * Only the call ids are kept, which the tests compare with the id of the call they made.
         */
        override fun onCallHangupReceived(callHangupContent: CallHangupContent) { hungUp = callHangupContent.callId }
        override fun onCallRejectReceived(callRejectContent: CallRejectContent) { rejected = callRejectContent.callId }
    }
}
