/*
 * Bundles the permission launcher and the mic and camera state holders into a zero-argument
 * callback, so a click hands all three to requestCallPermissions unchanged; requestCallPermissions
 * asks only for what is not granted yet.
 */
package com.evvetix.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestCallPermissionsAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val micAllowed: MutableState<Boolean>,
    private val cameraAllowed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestCallPermissions(permissionLauncher, micAllowed, cameraAllowed)
    }

}

internal fun requestCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    micAllowed: MutableState<Boolean>,
    cameraAllowed: MutableState<Boolean>,
) {
    val missing = listOfNotNull(
        Manifest.permission.RECORD_AUDIO.takeUnless { micAllowed.value },
        Manifest.permission.CAMERA.takeUnless { cameraAllowed.value },
    )
    if (missing.isNotEmpty()) launcher.launch(missing.toTypedArray())
}
