/*
 * Draws the eye icon for a password field's show or hide toggle.
 */
package com.evvetix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityIcon(visible: MutableState<Boolean>) {
    // While the password is visible it shows the crossed-out eye, meaning "hide". The null content
    // description gives accessibility services no label here.
    Icon(
        if (visible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
