/*
 * Places an outgoing call by fetching TURN servers and starting WebRTC, then creating the offer
 * only from WebRTC's startup callback.
 */
package com.evvetix.app

import org.gallarel.android.sdk.api.session.call.MxCall

internal suspend fun startOutgoingCall(expectedCall: MxCall, video: Boolean) {
    val turn = CallController.fetchTurn()
    // The call may have been replaced or ended while TURN servers were being fetched.
    if (CallController.mxCall?.callId != expectedCall.callId) return
    CallController.startWebRtc(video, turn) {
        CallController.createOffer()
    }
}
