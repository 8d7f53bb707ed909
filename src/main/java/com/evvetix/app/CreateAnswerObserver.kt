/*
 * Completes the local side of answering. The created answer is set as the local description, then
 * accepted over Matrix with stream metadata, the phase moves to CONNECTING, and deferred
 * negotiations are processed. A failure in either step ends the call.
 */
package com.evvetix.app

import com.evvetix.app.CallController.Phase
import kotlinx.coroutines.flow.update
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class CreateAnswerObserver(private val pc: PeerConnection) : CallController.SdpAdapter() {
        override fun onCreateSuccess(sdp: SessionDescription) {
            pc.setLocalDescription(object : CallController.SdpAdapter() {
                override fun onSetSuccess() {
                    CallController.logInfo("answer created: ${CallController.summarizeSdp(sdp.description)}")
                    // Accepting only after the local description is set means the caller never
                    // receives an answer this side rejected.
                    CallController.mxCall?.accept(sdp.description)
                    CallController.sendStreamMetadata()
                    CallController.state.update { it.copy(phase = Phase.CONNECTING, status = "Соединение…") }
                    CallController.drainPendingNegotiates()
                }
                override fun onSetFailure(error: String) { CallController.finish("Ошибка соединения: $error") }
            }, sdp)
        }
        override fun onCreateFailure(error: String) { CallController.finish("Не удалось создать SDP: $error") }
    }
