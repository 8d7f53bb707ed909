/*
 * Formats a duration in seconds as m:ss, e.g. 75 -> "1:15".
 */
package com.evvetix.app.ui

fun formatDuration(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
