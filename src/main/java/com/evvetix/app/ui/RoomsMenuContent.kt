/*
 * Builds the overflow menu entries for the rooms screen, each wired to caller-owned state flags or
 * callbacks so that this code only flips booleans and never shows a dialog itself. The caller
 * hosts this inside a dropdown, reads menuOpen to hide it, and watches the four dialog flags to
 * open the matching dialog.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvetix.app.MatrixSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Items of the overflow menu on the rooms screen. Each item closes the menu
 * before opening its dialog or running its action.
 */
@Composable
internal fun ColumnScope.RoomsMenuContent(
    onOpenProfile: () -> Unit,
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    createDialog: MutableState<Boolean>,
    joinDialog: MutableState<Boolean>,
    tgDialog: MutableState<Boolean>,
    botDialog: MutableState<Boolean>,
) {
    // Keyed on onOpenProfile so a new callback from the caller rebuilds the lambda; menuOpen is
    // not a key, so the state object captured first is kept.
    val openProfile = remember(onOpenProfile) {
        {
            menuOpen.value = false
            onOpenProfile()
        }
    }
    DropdownMenuItem(
        text = { Text("Profile") },
        onClick = openProfile,
        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) }
    )

    // No keys, so this lambda is built once and keeps the menuOpen and createDialog objects from
    // the first composition; the Join, Telegram and Bot handlers below follow the same rule.
    val openCreate = remember {
        {
            menuOpen.value = false
            createDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("Create room") },
        onClick = openCreate
    )

    val openJoin = remember {
        {
            menuOpen.value = false
            joinDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("Join room") },
        onClick = openJoin
    )

    val openTg = remember {
        {
            menuOpen.value = false
            tgDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("Telegram") },
        onClick = openTg,
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
    )

    val openBot = remember {
        {
            menuOpen.value = false
            botDialog.value = true
        }
    }
    DropdownMenuItem(
        text = { Text("Bot") },
        onClick = openBot,
        leadingIcon = { Icon(Icons.Default.Face, contentDescription = null) }
    )

    // Keyed on scope; logout runs in the background while the menu closes at once, without waiting
    // for it to finish.
    val logout = remember(scope) {
        {
            menuOpen.value = false
            scope.launch { MatrixSession.logout() }
            // Makes the lambda return Unit instead of the Job from launch, so it fits the onClick
            // type.
            Unit
        }
    }
    DropdownMenuItem(
        text = { Text("Log out") },
        onClick = logout,
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) }
    )
}
