/*
 * Effect cleanup that clears MessageNotifier's active room only while it still names this room,
 * leaving another room's claim intact.
 */
package com.evvetix.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.evvetix.app.MessageNotifier

class ActiveRoomDisposable(private val roomId: String) : DisposableEffectResult {
    override fun dispose() {
        if (MessageNotifier.activeRoomId == roomId) MessageNotifier.activeRoomId = null
    }
}
