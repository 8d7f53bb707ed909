/*
 * Renders a chat screen's top-bar action buttons. The add-member, forward-contact and menu buttons
 * only set the caller's shared MutableState flags to true, leaving whatever those flags open to
 * the caller, while the call button invokes onConference directly. The room menu's content comes
 * from ChatMenuContent, which gets the same room, call callback and flags.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.gallarel.android.sdk.api.session.room.Room

@Composable
internal fun RowScope.ChatTopBarActions(
    onConference: () -> Unit,
    inviteOpen: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    roomId: String,
    room: Room,
    leaveConfirm: MutableState<Boolean>,
) {
            IconButton(onClick = { inviteOpen.value = true }) { Icon(Icons.Filled.PersonAdd, "Add member") }
            IconButton(onClick = { pickerOpen.value = true }) { Icon(Icons.Filled.AddCircleOutline, "Forward contact") }
            IconButton(onClick = onConference) { Icon(Icons.Filled.Videocam, "Audio + video call") }
            // The Box anchors the DropdownMenu to the menu button's position, so the menu opens at
            // that button.
            Box {
                IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.Menu, "Room menu") }
                // Dismissal by an outside tap or back clears menuOpen; the content also receives
                // menuOpen and leaveConfirm.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    ChatMenuContent(roomId, room, onConference, menuOpen, leaveConfirm)
                }
            }
}
