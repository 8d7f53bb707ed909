/*
 * Handles the result of applying the peer's answer. On success it releases queued ICE candidates,
 * can move the UI to CONNECTING, and then runs deferred renegotiations. Any failure ends the call.
 */
package com.evvetix.app

import com.evvetix.app.CallController.Phase
import kotlinx.coroutines.flow.update

internal class RemoteAnswerObserver(private val updateStatus: Boolean) : CallController.SdpAdapter() {
        override fun onSetSuccess() {
            CallController.remoteDescriptionSet = true
            CallController.flushPendingCandidates()
            if (updateStatus) CallController.state.update { it.copy(phase = Phase.CONNECTING, status = "Соединение…") }
            CallController.drainPendingNegotiates()
        }
        override fun onSetFailure(error: String) { CallController.finish("Ошибка соединения: $error") }
    }
