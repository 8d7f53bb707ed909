/*
 * Round avatar with the name's first letter and, when presence is known, a small online/offline dot.
 */
package com.evvetix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A round avatar of [size]; [presenceOnline] null draws no presence dot. */
@Composable
fun Avatar(name: String, presenceOnline: Boolean?, size: Dp) {
    Box(modifier = Modifier.size(size)) {
        Box(
            modifier = Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                initials(name),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // null = presence unknown, no dot.
        presenceOnline?.let {
            Box(
                modifier = Modifier.align(Alignment.BottomEnd).size(size / 4)
                    .background(if (it) Color(0xFF4CAF50) else Color.Gray, CircleShape),
            )
        }
    }
}
