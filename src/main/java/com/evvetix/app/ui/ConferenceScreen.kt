/*
 * Route "conference/{roomId}": the room's Element Call conference for the signed-in session;
 * closing it goes back to the previous screen.
 */
package com.evvetix.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import org.gallarel.android.sdk.api.session.Session

@Composable
fun ConferenceScreen(session: Session, roomId: String, navController: NavController) {
    ElementCallScreen(session = session, roomId = roomId, onClose = { navController.popBackStack() })
}
