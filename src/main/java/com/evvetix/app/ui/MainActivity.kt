/*
 * Takes a room ID from launch intents and from intents that arrive later, and stores it in a
 * shared Compose state that the UI observes. The UI reads pendingRoomId and calls
 * consumePendingRoom once it has opened the room.
 */
package com.evvetix.app.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the first composition already sees a room ID from the
        // launch intent.
        consumeIntent(intent)
        // Draw behind transparent, light-styled status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent { VeilApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes the activity's intent return the newest intent instead of the one it was launched
        // with.
        setIntent(intent)
        consumeIntent(intent)
    }

    private fun consumeIntent(intent: Intent?) {
        // A missing or blank extra returns early and leaves any earlier pending room unchanged.
        val roomId = intent?.getStringExtra(EXTRA_ROOM_ID)?.takeIf { it.isNotBlank() } ?: return
        pendingRoomId = roomId
    }

    companion object {
        const val EXTRA_ROOM_ID = "roomId"

        /** Room the app should open, taken from an intent's [EXTRA_ROOM_ID] extra. */
        var pendingRoomId: String? by mutableStateOf(null)
            private set

        /**
         * Clearing the value stops a recomposition or a recreated activity from opening the same
         * room again.
         */
        fun consumePendingRoom() {
            pendingRoomId = null
        }
    }
}
