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

object CallController {
    enum class Phase { IDLE, DIALING, INCOMING, CONNECTING, CONNECTED, ENDED }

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

    private const val STREAM_ID = "evvetix-stream"

    val state = MutableStateFlow(UiState())
    private val _diagnostics = MutableStateFlow<List<String>>(emptyList())
    val diagnostics: StateFlow<List<String>> = _diagnostics.asStateFlow()

    /** Signalling events and controller steps run one at a time. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    private var session: Session? = null
    private var appContext: Context? = null

    @Volatile var mxCall: MxCall? = null
    @Volatile var peerConnection: PeerConnection? = null
    @Volatile var remoteVideoTrack: VideoTrack? = null
    @Volatile var localVideoTrack: VideoTrack? = null
    @Volatile var pendingAnswer: CallAnswerContent? = null
    @Volatile var offerSent = false
    @Volatile var remoteDescriptionSet = false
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
                val tone = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80) }.getOrNull() ?: return@collectLatest
                try { coroutineScope { runRingbackTone(tone) } } finally { tone.release() }
            }
        }
    }

    private val listener = object : CallListener {
        override fun onCallInviteReceived(mxCall: MxCall, callInviteContent: CallInviteContent) {
            scope.launch {
                val phase = state.value.phase
                if (phase != Phase.IDLE && phase != Phase.ENDED) return@launch mxCall.reject()
                clearCall()
                this@CallController.mxCall = mxCall
                pendingOffer = callInviteContent.offer?.sdp
                logInfo("invite from ${mxCall.opponentUserId}: ${summarizeSdp(pendingOffer.orEmpty())}")
                state.value = UiState(Phase.INCOMING, peerId = mxCall.opponentUserId, video = mxCall.isVideoCall, cameraEnabled = mxCall.isVideoCall)
            }
        }

        override fun onCallAnswerReceived(callAnswerContent: CallAnswerContent) {
            scope.launch {
                val call = mxCall?.takeIf { it.callId == callAnswerContent.callId && it.isOutgoing } ?: return@launch
                if (remoteDescriptionSet || pendingAnswer != null) return@launch
                call.selectAnswer()
                val pc = peerConnection
                if (offerSent && pc != null) applyRemoteAnswer(pc, callAnswerContent.answer?.sdp ?: return@launch)
                else pendingAnswer = callAnswerContent
            }
        }

        override fun onCallHangupReceived(callHangupContent: CallHangupContent) {
            scope.launch { if (mxCall?.callId == callHangupContent.callId) finish("Собеседник завершил звонок") }
        }

        override fun onCallRejectReceived(callRejectContent: CallRejectContent) {
            scope.launch { if (mxCall?.callId == callRejectContent.callId) finish("Собеседник отклонил звонок") }
        }

        override fun onCallIceCandidateReceived(mxCall: MxCall, iceCandidatesContent: CallCandidatesContent) {
            scope.launch {
                if (this@CallController.mxCall?.callId != iceCandidatesContent.callId) return@launch
                val candidates = iceCandidatesContent.candidates.map { IceCandidate(it.sdpMid, it.sdpMLineIndex, it.sdp) }
                synchronized(pendingCandidates) { pendingCandidates += candidates }
                if (remoteDescriptionSet) flushPendingCandidates()
            }
        }

        override fun onCallNegotiateReceived(callNegotiateContent: CallNegotiateContent) {
            scope.launch {
                if (mxCall?.callId != callNegotiateContent.callId) return@launch
                synchronized(pendingNegotiates) { pendingNegotiates.addLast(callNegotiateContent) }
                if (state.value.phase == Phase.CONNECTED) drainPendingNegotiates()
            }
        }
    }

    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            mxCall?.sendLocalCallCandidates(listOf(CallCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)))
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            logInfo("ice $newState")
            val pc = peerConnection ?: return
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED -> {
                    state.update { if (it.phase == Phase.ENDED) it else it.copy(phase = Phase.CONNECTED, status = null) }
                    scope.launch { logMediaStats(pc) }
                }
                PeerConnection.IceConnectionState.FAILED -> finish("Соединение потеряно")
                else -> Unit
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            remoteVideoTrack = track
            state.update { it.copy(remoteVideo = true, remoteTrackVersion = it.remoteTrackVersion + 1) }
        }
    }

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

    fun note(text: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        _diagnostics.update { (it + "$time $text").takeLast(200) }
    }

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

    suspend fun fetchTurn(): List<PeerConnection.IceServer> = runCatching {
        val turn = session!!.callSignalingService().getTurnServer()
        turn.uris.orEmpty().map { PeerConnection.IceServer(it, turn.username.orEmpty(), turn.password.orEmpty()) }
    }.getOrElse {
        logInfo("TURN unavailable: ${it.message}")
        emptyList()
    }

    fun startWebRtc(video: Boolean, turn: List<PeerConnection.IceServer>, onReady: () -> Unit) {
        val context = appContext ?: return finish("Нет контекста приложения")
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val adm = JavaAudioDeviceModule.builder(context)
            .setSamplesReadyCallback { CallRecorder.feedMic(it) }
            .setPlaybackSamplesReadyCallback { CallRecorder.feedRemote(it) }
            .createAudioDeviceModule()
        val f = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(turn), pcObserver)
            ?: return finish("Не удалось создать соединение")
        factory = f; audioModule = adm; peerConnection = pc
        localAudioTrack = f.createAudioTrack("audio0", f.createAudioSource(MediaConstraints())).also {
            it.setEnabled(state.value.micEnabled)
            pc.addTrack(it, listOf(STREAM_ID))
        }
        if (video) {
            val cameras = Camera2Enumerator(context)
            val name = cameras.deviceNames.firstOrNull { cameras.isFrontFacing(it) } ?: cameras.deviceNames.first()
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

    fun createOffer() {
        val pc = peerConnection ?: return
        pc.createOffer(CreateOfferObserver(pc), MediaConstraints())
    }

    fun createAnswer() {
        val pc = peerConnection ?: return
        pc.createAnswer(CreateAnswerObserver(pc), MediaConstraints())
    }

    fun applyRemoteAnswer(pc: PeerConnection, sdp: String) {
        logInfo("answer received: ${summarizeSdp(sdp)}")
        pc.setRemoteDescription(RemoteAnswerObserver(updateStatus = true), SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    fun flushPendingCandidates() {
        val pc = peerConnection ?: return
        val candidates = synchronized(pendingCandidates) { pendingCandidates.toList().also { pendingCandidates.clear() } }
        candidates.forEach { pc.addIceCandidate(it) }
    }

    /** Applies the next renegotiation that arrived while another exchange was in progress. */
    fun drainPendingNegotiates() {
        val pc = peerConnection ?: return
        val next = synchronized(pendingNegotiates) { pendingNegotiates.removeFirstOrNull() } ?: return
        val sdp = next.description?.sdp ?: return drainPendingNegotiates()
        logInfo("negotiate ${next.description?.type}: ${summarizeSdp(sdp)}")
        if (next.description?.type == SdpType.OFFER) {
            pc.setRemoteDescription(RemoteOfferObserver(pc), SessionDescription(SessionDescription.Type.OFFER, sdp))
        } else {
            pc.setRemoteDescription(RemoteAnswerObserver(updateStatus = false), SessionDescription(SessionDescription.Type.ANSWER, sdp))
        }
    }

    fun sendStreamMetadata() {
        val s = state.value
        mxCall?.sendSdpStreamMetadata(mapOf(STREAM_ID to SdpStreamMetadata("m.usermedia", !s.micEnabled, !s.cameraEnabled)))
    }

    /** Ends the call locally: media released, a running recording saved, the phase ENDED. */
    @Synchronized
    fun finish(status: String) {
        if (state.value.phase == Phase.ENDED) return
        logInfo("call ended: $status")
        val saved = if (state.value.recording) CallRecorder.stop()?.absolutePath else null
        mxCall = null
        releaseMedia()
        state.update {
            it.copy(phase = Phase.ENDED, status = status, recording = false, recordedPath = saved ?: it.recordedPath,
                remoteTrackVersion = it.remoteTrackVersion + 1)
        }
    }

    fun reset() {
        if (state.value.recording) CallRecorder.stop()
        clearCall()
        state.value = UiState()
    }

    fun accept() {
        val call = mxCall ?: return
        val offer = pendingOffer ?: return finish("Нет предложения SDP")
        if (state.value.phase != Phase.INCOMING) return
        state.update { it.copy(phase = Phase.CONNECTING, status = "Соединение…") }
        scope.launch { acceptCall(call, call.isVideoCall, offer) }
    }

    fun decline() {
        mxCall?.reject()
        finish("Звонок отклонён")
    }

    fun hangUp() {
        mxCall?.hangUp()
        finish("Звонок завершён")
    }

    fun toggleMic() {
        val on = !state.value.micEnabled
        localAudioTrack?.setEnabled(on)
        state.update { it.copy(micEnabled = on) }
        sendStreamMetadata()
    }

    fun toggleCamera() {
        val on = !state.value.cameraEnabled
        localVideoTrack?.setEnabled(on)
        if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture()
        state.update { it.copy(cameraEnabled = on) }
        sendStreamMetadata()
    }

    fun switchCamera() {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) = state.update { it.copy(frontCamera = isFrontCamera) }
            override fun onCameraSwitchError(errorDescription: String) = note("switch camera: $errorDescription")
        })
    }

    fun startRecording() {
        val context = appContext ?: return
        if (state.value.recording || !CallRecorder.start(context, "call")) return
        state.update { it.copy(recording = true, recordingSeconds = 0, recordedPath = null) }
        scope.launch { runRecordingTimer() }
    }

    fun stopRecording() {
        if (!state.value.recording) return
        val saved = CallRecorder.stop()?.absolutePath
        state.update { it.copy(recording = false, recordedPath = saved) }
    }

    private fun releaseMedia() {
        capturer?.dispose(); capturer = null
        localVideoTrack?.dispose(); localVideoTrack = null
        localAudioTrack?.dispose(); localAudioTrack = null
        remoteVideoTrack = null
        peerConnection?.dispose(); peerConnection = null
        factory?.dispose(); factory = null
        audioModule?.release(); audioModule = null
    }

    private fun clearCall() {
        mxCall = null
        releaseMedia()
        pendingAnswer = null; pendingOffer = null
        offerSent = false; remoteDescriptionSet = false
        synchronized(pendingCandidates) { pendingCandidates.clear() }
        synchronized(pendingNegotiates) { pendingNegotiates.clear() }
        _diagnostics.value = emptyList()
    }
}
