/*
 * Handles an offer from the peer during an ongoing call. Once the offer is applied, queued
 * candidates are flushed and an answer is created and set locally. The answer is then sent over
 * Matrix together with stream metadata. Unlike the observers for the initial call, failures here
 * are only logged, so the call keeps running.
 */
package com.evvetix.app

import android.util.Log
import org.gallarel.android.sdk.api.session.room.model.call.SdpType
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteOfferObserver(private val pc: PeerConnection) : CallController.SdpAdapter() {
        override fun onSetSuccess() {
            CallController.remoteDescriptionSet = true
            CallController.flushPendingCandidates()
            pc.createAnswer(object : CallController.SdpAdapter() {
                override fun onCreateSuccess(answer: SessionDescription) {
                    pc.setLocalDescription(object : CallController.SdpAdapter() {
                        override fun onSetSuccess() {
                            CallController.logInfo("negotiation answer: ${CallController.summarizeSdp(answer.description)}")
                            // The answer goes out only after setLocalDescription succeeds, so the
                            // peer never receives SDP this side has not applied. Deferred
                            // negotiations are drained last.
                            CallController.mxCall?.negotiate(answer.description, SdpType.ANSWER)
                            CallController.sendStreamMetadata()
                            CallController.drainPendingNegotiates()
                        }
                        override fun onSetFailure(error: String) { Log.w("CallController", "negotiation answer rejected: $error") }
                    }, answer)
                }
                override fun onCreateFailure(error: String) { Log.w("CallController", "negotiation createAnswer failed: $error") }
            }, MediaConstraints())
        }
        override fun onSetFailure(error: String) { Log.w("CallController", "negotiation offer rejected: $error") }
    }
