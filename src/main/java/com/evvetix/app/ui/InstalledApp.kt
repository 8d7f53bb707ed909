/*
 * Holds an installed app's package name, label and optional icon bitmap.
 */
package com.evvetix.app.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class InstalledApp(val pkg: String, val label: String, val icon: ImageBitmap?)
