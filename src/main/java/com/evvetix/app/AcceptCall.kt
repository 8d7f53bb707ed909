/*
 * Answers an incoming call by fetching TURN servers, starting WebRTC, applying the caller's offer
 * as the remote description, and then creating the answer.
 */
package com.evvetix.app

import org.gallarel.android.sdk.api.session.call.MxCall
import org.webrtc.SessionDescription

internal suspend fun acceptCall(expectedCall: MxCall, video: Boolean, offerSdp: String) {
    val turn = CallController.fetchTurn()
    // The call may have been replaced or ended while TURN servers were being fetched.
    if (CallController.mxCall?.callId != expectedCall.callId) return
    CallController.startWebRtc(video, turn) {
        val pc = CallController.peerConnection ?: return@startWebRtc
        pc.setRemoteDescription(object : CallController.SdpAdapter() {
            override fun onSetSuccess() {
                // The flag is set before flushing so that ICE candidates queued while no offer was
                // in place reach the connection, and the answer is created only once the offer is
                // applied.
                CallController.remoteDescriptionSet = true
                CallController.flushPendingCandidates()
                CallController.createAnswer()
            }
            override fun onSetFailure(error: String) { CallController.finish("Ошибка соединения: $error") }
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }
}
