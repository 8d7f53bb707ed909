/*
 * Completes placing an outgoing call. The created offer is set locally, sent over Matrix with
 * stream metadata, marked as sent, and the phase moves to DIALING. An answer stored in
 * pendingAnswer before this point is applied only after all of that. Failure to create or set the
 * offer ends the call.
 */
package com.evvetix.app

import com.evvetix.app.CallController.Phase
import kotlinx.coroutines.flow.update
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class CreateOfferObserver(private val pc: PeerConnection) : CallController.SdpAdapter() {
        override fun onCreateSuccess(sdp: SessionDescription) {
            pc.setLocalDescription(object : CallController.SdpAdapter() {
                override fun onSetSuccess() {
                    CallController.logInfo("offer created: ${CallController.summarizeSdp(sdp.description)}")
                    CallController.mxCall?.offerSdp(sdp.description)
                    CallController.sendStreamMetadata()
                    CallController.offerSent = true
                    CallController.state.update {
                        it.copy(phase = Phase.DIALING, status = "Ожидание ответа…")
                    }
                    // An answer that arrived before the offer was sent is applied now.
                    CallController.pendingAnswer?.let {
                        // The stored answer is cleared before it is applied, so it is used at most
                        // once here.
                        CallController.pendingAnswer = null
                        // If the stored event carries no answer SDP, the let block returns early
                        // and the cleared answer is dropped without being applied.
                        CallController.applyRemoteAnswer(pc, it.answer?.sdp ?: return@let)
                    }
                }
                override fun onSetFailure(error: String) {
                    CallController.finish("Ошибка соединения: $error")
                }
            }, sdp)
        }
        override fun onCreateFailure(error: String) {
            CallController.finish("Не удалось создать SDP: $error")
        }
    }
