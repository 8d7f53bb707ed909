/*
 * Runs 1:1 calls for the whole process: Matrix call signalling (invite, answer, candidates,
 * negotiate, reject, hangup) through the session's call service, WebRTC through one peer
 * connection, and the state that CallScreen draws. The ringback plays while dialing, media stats
 * are logged once connected, and recording mixes mic and remote audio into a WAV via CallRecorder.
 */
package com.evvetix.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.session.call.CallListener
import org.gallarel.android.sdk.api.session.call.MxCall
import org.gallarel.android.sdk.api.session.room.model.call.CallAnswerContent
import org.gallarel.android.sdk.api.session.room.model.call.CallCandidate
import org.gallarel.android.sdk.api.session.room.model.call.CallCandidatesContent
import org.gallarel.android.sdk.api.session.room.model.call.CallHangupContent
import org.gallarel.android.sdk.api.session.room.model.call.CallInviteContent
import org.gallarel.android.sdk.api.session.room.model.call.CallNegotiateContent
import org.gallarel.android.sdk.api.session.room.model.call.CallRejectContent
import org.gallarel.android.sdk.api.session.room.model.call.SdpStreamMetadata
import org.gallarel.android.sdk.api.session.room.model.call.SdpType
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The one 1:1 call of the process. CallScreen draws [state] and calls accept, hangUp, toggleMic
 * and the rest; the call steps in this package (acceptCall, startOutgoingCall and the SDP
 * observers) share the fields and helpers below.
 */
object CallController {
    /** Where the call stands; ENDED lasts until [reset] or the next call, so CallScreen can show it. */
    enum class Phase { IDLE, DIALING, INCOMING, CONNECTING, CONNECTED, ENDED }

    /**
     * What CallScreen draws. [remoteTrackVersion] changes whenever the remote video track is
     * replaced or dropped, which tells the screen to rebind its renderer.
     */
    data class UiState(
        val phase: Phase = Phase.IDLE,
        val status: String? = null,
        val peerId: String = "",
        val video: Boolean = false,
        val remoteVideo: Boolean = false,
        val micEnabled: Boolean = true,
        val cameraEnabled: Boolean = false,
        val frontCamera: Boolean = true,
        val recording: Boolean = false,
        val recordingSeconds: Int = 0,
        val recordedPath: String? = null,
        val remoteTrackVersion: Int = 0,
    )

    /** Empty callbacks, so each observer overrides only what it handles. */
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }

    // Both local tracks join this one stream; the stream metadata sent to the peer is keyed by it.
    private const val STREAM_ID = "evvetix-stream"

    /** The call as CallScreen draws it; the call steps and the recording timer update it too. */
    val state = MutableStateFlow(UiState())
    private val _diagnostics = MutableStateFlow<List<String>>(emptyList())

    /** The call's last 200 log lines with their time, for the diagnostics dialog. */
    val diagnostics: StateFlow<List<String>> = _diagnostics.asStateFlow()

    /** Signalling events and controller steps run one at a time. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var session: Session? = null
    private var appContext: Context? = null

    // The call and its peer connection, read by the call steps from WebRTC's threads as well.
    @Volatile var mxCall: MxCall? = null
    @Volatile var peerConnection: PeerConnection? = null
    @Volatile var remoteVideoTrack: VideoTrack? = null
    @Volatile var localVideoTrack: VideoTrack? = null

    /** An answer that came before our offer was out; CreateOfferObserver applies it afterwards. */
    @Volatile var pendingAnswer: CallAnswerContent? = null
    @Volatile var offerSent = false

    /** Until this is set, ICE candidates from the peer wait in pendingCandidates. */
    @Volatile var remoteDescriptionSet = false

    // The caller's offer, kept until the user accepts.
    private var pendingOffer: String? = null
    private var factory: PeerConnectionFactory? = null
    private var audioModule: JavaAudioDeviceModule? = null
    private var localAudioTrack: AudioTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private val pendingCandidates = mutableListOf<IceCandidate>()
    private val pendingNegotiates = ArrayDeque<CallNegotiateContent>()

    init {
        // Ringback plays exactly while the phase is DIALING.
        scope.launch {
            state.map { it.phase == Phase.DIALING }.distinctUntilChanged().collectLatest { dialing ->
                if (!dialing) return@collectLatest
                // When no tone generator can be made, the call dials silently.
                val tone = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }.getOrNull()
                    ?: return@collectLatest
                // collectLatest cancels the tone when the phase leaves DIALING.
                try {
                    coroutineScope { runRingbackTone(tone) }
                } finally {
                    tone.release()
                }
            }
        }
    }

    // The session's call signalling; each event is handled on scope, after the ones before it.
    private val listener = object : CallListener {
        override fun onCallInviteReceived(mxCall: MxCall, callInviteContent: CallInviteContent) {
            scope.launch {
                // One call at a time: a second invite during a call is rejected.
                val phase = state.value.phase
                if (phase != Phase.IDLE && phase != Phase.ENDED) return@launch mxCall.reject()
                clearCall()
                this@CallController.mxCall = mxCall
                pendingOffer = callInviteContent.offer?.sdp
                logInfo("invite from ${mxCall.opponentUserId}: ${summarizeSdp(pendingOffer.orEmpty())}")
                state.value = UiState(
                    phase = Phase.INCOMING,
                    peerId = mxCall.opponentUserId,
                    video = mxCall.isVideoCall,
                    cameraEnabled = mxCall.isVideoCall,
                )
            }
        }

        override fun onCallAnswerReceived(callAnswerContent: CallAnswerContent) {
            scope.launch {
                // Only the first answer to our own outgoing call counts.
                val call = mxCall?.takeIf { it.callId == callAnswerContent.callId && it.isOutgoing }
                    ?: return@launch
                if (remoteDescriptionSet || pendingAnswer != null) return@launch
                call.selectAnswer()
                val pc = peerConnection
                // An answer that beats our own offer waits until the offer is out.
                if (offerSent && pc != null) {
                    applyRemoteAnswer(pc, callAnswerContent.answer?.sdp ?: return@launch)
                } else {
                    pendingAnswer = callAnswerContent
                }
            }
        }

        override fun onCallHangupReceived(callHangupContent: CallHangupContent) {
            scope.launch {
                if (mxCall?.callId == callHangupContent.callId) finish("Собеседник завершил звонок")
            }
        }

        override fun onCallRejectReceived(callRejectContent: CallRejectContent) {
            scope.launch {
                if (mxCall?.callId == callRejectContent.callId) finish("Собеседник отклонил звонок")
            }
        }

        override fun onCallIceCandidateReceived(mxCall: MxCall, iceCandidatesContent: CallCandidatesContent) {
            scope.launch {
                if (this@CallController.mxCall?.callId != iceCandidatesContent.callId) return@launch
                val candidates = iceCandidatesContent.candidates.map {
                    IceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp)
                }
                // Candidates are queued first: the peer connection takes them only after the
                // remote description is set.
                synchronized(pendingCandidates) { pendingCandidates += candidates }
                if (remoteDescriptionSet) flushPendingCandidates()
            }
        }

        override fun onCallNegotiateReceived(callNegotiateContent: CallNegotiateContent) {
            scope.launch {
                if (mxCall?.callId != callNegotiateContent.callId) return@launch
                // Renegotiations are applied one at a time; before the call is connected they wait
                // for the first exchange to finish.
                synchronized(pendingNegotiates) { pendingNegotiates.addLast(callNegotiateContent) }
                if (state.value.phase == Phase.CONNECTED) drainPendingNegotiates()
            }
        }
    }

    // Peer connection events; WebRTC calls them on its own threads.
    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Each local candidate goes to the peer as soon as it is found.
            mxCall?.sendLocalCallCandidates(
                listOf(CallCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)),
            )
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            logInfo("ice $newState")
            val pc = peerConnection ?: return
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    // A call already ended locally stays ended.
                    state.update {
                        if (it.phase == Phase.ENDED) it else it.copy(phase = Phase.CONNECTED, status = null)
                    }
                    scope.launch { logMediaStats(pc) }
                }
                PeerConnection.IceConnectionState.FAILED -> finish("Соединение потеряно")
                else -> Unit
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Remote audio plays by itself; only a video track needs the screen's renderer.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            remoteVideoTrack = track
            state.update { it.copy(remoteVideo = true, remoteTrackVersion = it.remoteTrackVersion + 1) }
        }
    }

    /**
     * Listens for calls of [session]. A new session takes the listener over from the old one; the
     * same session again only refreshes the context.
     */
    fun attach(session: Session, context: Context) {
        appContext = context.applicationContext
        if (this.session === session) return
        this.session?.callSignalingService()?.removeCallListener(listener)
        this.session = session
        session.callSignalingService().addCallListener(listener)
    }

    /** Called from the chat menu of a direct room. */
    fun startCall(roomId: String, otherUserId: String, video: Boolean) {
        val s = session ?: return
        val phase = state.value.phase
        if (phase != Phase.IDLE && phase != Phase.ENDED) return
        clearCall()
        state.value = UiState(Phase.DIALING, peerId = otherUserId, video = video, cameraEnabled = video)
        scope.launch {
            val call = runCatching { s.callSignalingService().createOutgoingCall(roomId, otherUserId, video) }
                .getOrElse { return@launch finish("Не удалось начать звонок: ${it.message}") }
            mxCall = call
            startOutgoingCall(call, video)
        }
    }

    /** Adds a line to the diagnostics dialog. */
    fun note(text: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        _diagnostics.update { (it + "$time $text").takeLast(200) }
    }

    /** Writes a line to both the system log and the diagnostics dialog. */
    fun logInfo(message: String) {
        Log.i("CallController", message)
        note(message)
    }

    /** E.g. "audio:sendrecv video:recvonly, 1 candidate(s)". */
    fun summarizeSdp(sdp: String): String {
        val sections = sdp.split("m=").drop(1)
        val media = sections.joinToString(" ") { section ->
            section.substringBefore(' ') + ":" +
                (listOf("sendrecv", "sendonly", "recvonly", "inactive").firstOrNull { "a=$it" in section } ?: "?")
        }
        return "$media, ${sdp.lines().count { it.startsWith("a=candidate") }} candidate(s)"
    }

    /** The homeserver's TURN servers for the peer connection; none if the server gives none. */
    suspend fun fetchTurn(): List<PeerConnection.IceServer> = runCatching {
        val turn = session!!.callSignalingService().getTurnServer()
        turn.uris.orEmpty().map {
            PeerConnection.IceServer(it, turn.username.orEmpty(), turn.password.orEmpty())
        }
    }.getOrElse {
        logInfo("TURN unavailable: ${it.message}")
        emptyList()
    }

    /**
     * Builds the peer connection with the mic track (and the camera for [video]), then runs
     * [onReady], which creates the offer or applies the caller's one. Ends the call on failure.
     */
    fun startWebRtc(video: Boolean, turn: List<PeerConnection.IceServer>, onReady: () -> Unit) {
        val context = appContext ?: return finish("Нет контекста приложения")
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
        )
        // Both directions of the audio go to CallRecorder, which mixes them while a recording runs.
        val adm = JavaAudioDeviceModule.builder(context)
            .setSamplesReadyCallback { CallRecorder.feedMic(it) }
            .setPlaybackSamplesReadyCallback { CallRecorder.feedRemote(it) }
            .createAudioDeviceModule()
        val f = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(turn), pcObserver)
            ?: return finish("Не удалось создать соединение")
        factory = f
        audioModule = adm
        peerConnection = pc
        // A mic muted before the call was picked up stays muted.
        localAudioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())).also {
            it.setEnabled(state.value.micEnabled)
            pc.addTrack(it, listOf(STREAM_ID))
        }
        if (video) {
            // The front camera when there is one, else the first camera.
            val cameras = Camera2Enumerator(context)
            val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) }
                ?: cameras.deviceNames.first()
            val source = f.createVideoSource(false)
            capturer = cameras.createCapturer(name, null).apply {
                initialize(SurfaceTextureHelper.create("capture", null), context, source.capturerObserver)
                startCapture(1280, 720, 30)
            }
            localVideoTrack = f.createVideoTrack("video0", source).also { pc.addTrack(it, listOf(STREAM_ID)) }
            state.update { it.copy(frontCamera = cameras.isFrontFacing(name)) }
        }
        onReady()
    }

    /** Starts the offer of an outgoing call; CreateOfferObserver sends it. */
    fun createOffer() {
        val pc = peerConnection ?: return
        pc.createOffer(CreateOfferObserver(pc), MediaConstraints())
    }

    /** Starts the answer to an incoming call; CreateAnswerObserver sends it. */
    fun createAnswer() {
        val pc = peerConnection ?: return
        pc.createAnswer(CreateAnswerObserver(pc), MediaConstraints())
    }

    /** Applies the callee's answer to our offer; the call then moves to CONNECTING. */
    fun applyRemoteAnswer(pc: PeerConnection, sdp: String) {
        logInfo("answer received: ${summarizeSdp(sdp)}")
        pc.setRemoteDescription(
            RemoteAnswerObserver(updateStatus = true),
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
    }

    /** Hands the queued ICE candidates to the peer connection, once it has a remote description. */
    fun flushPendingCandidates() {
        val pc = peerConnection ?: return
        val candidates = synchronized(pendingCandidates) {
            pendingCandidates.toList().also { pendingCandidates.clear() }
        }
        candidates.forEach { pc.addIceCandidate(it) }
    }

    /** Applies the next renegotiation that arrived while another exchange was in progress. */
    fun drainPendingNegotiates() {
        val pc = peerConnection ?: return
        val next = synchronized(pendingNegotiates) { pendingNegotiates.removeFirstOrNull() } ?: return
        // A renegotiation without SDP is skipped.
        val sdp = next.description?.sdp ?: return drainPendingNegotiates()
        logInfo("negotiate ${next.description?.type}: ${summarizeSdp(sdp)}")
        if (next.description?.type == SdpType.OFFER) {
            pc.setRemoteDescription(RemoteOfferObserver(pc), SessionDescription(SessionDescription.Type.OFFER, sdp))
        } else {
            pc.setRemoteDescription(
                RemoteAnswerObserver(updateStatus = false),
                SessionDescription(SessionDescription.Type.ANSWER, sdp),
            )
        }
    }

    /** Tells the peer whether our mic and camera are muted, so it can show that. */
    fun sendStreamMetadata() {
        val s = state.value
        mxCall?.sendSdpStreamMetadata(
            mapOf(STREAM_ID to SdpStreamMetadata("m.usermedia", !s.micEnabled, !s.cameraEnabled)),
        )
    }

    /** Ends the call locally: media released, a running recording saved, the phase ENDED. */
    @Synchronized
    fun finish(status: String) {
        if (state.value.phase == Phase.ENDED) return
        logInfo("call ended: $status")
        val saved = if (state.value.recording) CallRecorder.stop()?.absolutePath else null
        mxCall = null
        releaseMedia()
        // The version bump makes CallScreen drop the released remote track.
        state.update {
            it.copy(
                phase = Phase.ENDED,
                status = status,
                recording = false,
                recordedPath = saved ?: it.recordedPath,
                remoteTrackVersion = it.remoteTrackVersion + 1,
            )
        }
    }

    /** Back to IDLE when CallScreen closes; a recording still running is stopped. */
    fun reset() {
        if (state.value.recording) CallRecorder.stop()
        clearCall()
        state.value = UiState()
    }

    /** Answers the incoming call; the WebRTC work runs in acceptCall. */
    fun accept() {
        val call = mxCall ?: return
        val offer = pendingOffer ?: return finish("Нет предложения SDP")
        if (state.value.phase != Phase.INCOMING) return
        state.update { it.copy(phase = Phase.CONNECTING, status = "Соединение…") }
        scope.launch { acceptCall(call, call.isVideoCall, offer) }
    }

    /** The decline button of an incoming call: the caller is told, and the call ends here. */
    fun decline() {
        mxCall?.reject()
        finish("Звонок отклонён")
    }

    /** The hang-up button: the peer is told, and the call ends here. */
    fun hangUp() {
        mxCall?.hangUp()
        finish("Звонок завершён")
    }

    /** Mutes or unmutes the mic; the peer learns it from the stream metadata. */
    fun toggleMic() {
        val on = !state.value.micEnabled
        localAudioTrack?.setEnabled(on)
        state.update { it.copy(micEnabled = on) }
        sendStreamMetadata()
    }

    /** Turns the camera off or on (capture stops too, freeing the camera) and tells the peer. */
    fun toggleCamera() {
        val on = !state.value.cameraEnabled
        localVideoTrack?.setEnabled(on)
        if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture()
        state.update { it.copy(cameraEnabled = on) }
        sendStreamMetadata()
    }

    /** Flips between the front and back camera; frontCamera then tells CallScreen whether to mirror. */
    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) =
                state.update { it.copy(frontCamera = isFrontCamera) }
            override fun onCameraSwitchError(errorDescription: String) = note("switch camera: $errorDescription")
        })
    }

    /** Starts recording the call (mic and peer mixed into one WAV) with its seconds counter. */
    fun startRecording() {
        val context = appContext ?: return
        if (state.value.recording || !CallRecorder.start(context, "call")) return
        state.update { it.copy(recording = true, recordingSeconds = 0, recordedPath = null) }
        scope.launch { runRecordingTimer() }
    }

    /** Stops the recording; its path in the state opens the saved-file dialog. */
    fun stopRecording() {
        if (!state.value.recording) return
        val saved = CallRecorder.stop()?.absolutePath
        state.update { it.copy(recording = false, recordedPath = saved) }
    }

    // Capture first, the factory and the audio module last, as they serve the rest.
    private fun releaseMedia() {
        capturer?.dispose()
        capturer = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        remoteVideoTrack = null
        peerConnection?.dispose()
        peerConnection = null
        factory?.dispose()
        factory = null
        audioModule?.release()
        audioModule = null
    }

    // Forgets everything of the previous call before a new one starts.
    private fun clearCall() {
        mxCall = null
        releaseMedia()
        pendingAnswer = null
        pendingOffer = null
        offerSent = false
        remoteDescriptionSet = false
        synchronized(pendingCandidates) { pendingCandidates.clear() }
        synchronized(pendingNegotiates) { pendingNegotiates.clear() }
        _diagnostics.value = emptyList()
    }
}
