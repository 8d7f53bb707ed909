/*
 * Bundles the permission launcher and the mic and camera state holders into a zero-argument
 * callback, so a click hands all three to requestCallPermissions unchanged.
 */
package com.evvetix.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class RequestCallPermissionsAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val micAllowed: MutableState<Boolean>,
    private val cameraAllowed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestCallPermissions(permissionLauncher, micAllowed, cameraAllowed)
    }

}
