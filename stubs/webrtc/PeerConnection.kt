/*
 * Stands in for org.webrtc's PeerConnection (native ICE/RTP transport). Offers and answers are SDP
 * text built from the tracks added; descriptions apply through the observers on one signaling
 * thread; a host candidate is reported for the local description, and the ICE state turns
 * CONNECTED once both descriptions are set. While connected a 10 ms media clock drives the audio
 * module's sample callbacks and sends 640x480 frames to the remote video tracks.
 */
package org.webrtc

import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnection internal constructor(
    private val factory: PeerConnectionFactory,
    private val observer: Observer,
) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED }

    class IceServer(val uri: String, val username: String, val password: String)

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate) {}
        fun onIceConnectionChange(newState: IceConnectionState) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }
    private val localTracks = mutableListOf<MediaStreamTrack>()
    private val remoteTracks = mutableListOf<MediaStreamTrack>()
    private var streamId = "-"
    private var localSdp: SessionDescription? = null
    private var remoteSdp: SessionDescription? = null
    private var iceState = IceConnectionState.NEW
    private var media: Thread? = null
    private var ticks = 0L

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        localTracks += track
        streamId = streamIds.firstOrNull() ?: streamId
    }

    /**
     * Constraints are ignored here, unlike WebRTC, which reads them. The offer has one m-line for
     * each distinct kind among the tracks added so far.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(localTracks.map { it.kind() }.distinct())))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remoteSdp?.takeIf { it.type == SessionDescription.Type.OFFER }
        if (offer == null) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds(offer.description))))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        localSdp = sdp
        observer.onSetSuccess()
        post {
            // One loopback host candidate takes the place of WebRTC's candidate gathering. Its
            // port is 40000 plus the low 14 bits of this object's identity hash, so it falls
            // between 40000 and 56383.
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + (System.identityHashCode(this) and 0x3FFF)} typ host"))
            checkConnected()
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        // Only the v=0 prefix is checked here, whereas WebRTC parses the whole SDP.
        if (!sdp.description.startsWith("v=0")) return@post observer.onSetFailure("malformed SDP")
        remoteSdp = sdp
        sdp.description.split("m=").drop(1).filter { "a=sendrecv" in it || "a=sendonly" in it }.forEach { section ->
            val kind = section.substringBefore(' ')
            if (remoteTracks.none { it.kind() == kind }) {
                val track = if (kind == "video") VideoTrack("remote-video") else AudioTrack("remote-audio")
                remoteTracks += track
                this.observer.onTrack(RtpTransceiver(RtpReceiver(track)))
            }
        }
        observer.onSetSuccess()
        checkConnected()
    }

    /**
     * The candidate itself is ignored here. The result only tells whether a remote description has
     * been set.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteSdp != null

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val stats = localTracks.map { RTCStats("outbound-rtp", "out-" + it.kind(), mapOf("kind" to it.kind(), "bytesSent" to ticks * 160)) } +
            remoteTracks.map { RTCStats("inbound-rtp", "in-" + it.kind(), mapOf("kind" to it.kind(), "bytesReceived" to ticks * 160)) }
        callback.onStatsDelivered(RTCStatsReport(stats.associateBy { it.id }))
    }

    fun dispose() {
        media?.interrupt()
        signaling.shutdownNow()
    }

    private fun post(task: () -> Unit) {
        runCatching { signaling.execute(task) }
    }

    private fun kinds(sdp: String) = sdp.lines().filter { it.startsWith("m=") }.map { it.substring(2).substringBefore(' ') }

    private fun sdp(kinds: List<String>) = buildString {
        append("v=0\r\no=- ${System.identityHashCode(this@PeerConnection)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        kinds.forEachIndexed { mid, kind ->
            val track = localTracks.firstOrNull { it.kind() == kind }
            val codec = if (kind == "audio") "111 opus/48000/2" else "96 VP8/90000"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\n")
            append(if (track != null) "a=sendrecv\r\na=msid:$streamId ${track.id()}\r\n" else "a=recvonly\r\n")
            append("a=rtpmap:$codec\r\n")
        }
    }

    private fun checkConnected() {
        // Here ICE turns CONNECTED as soon as both descriptions are set, with no connectivity
        // checks and no remote candidates needed.
        if (localSdp == null || remoteSdp == null || iceState != IceConnectionState.NEW) return
        iceState = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        media = ticker("media", 10) {
            (factory.audioModule as? JavaAudioDeviceModule)?.deliver()
            if (ticks++ % 5 == 0L) remoteTracks.forEach { (it as? VideoTrack)?.deliver(VideoFrame(640, 480, 0)) }
        }
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val type: String, val id: String, val members: Map<String, Any>)
