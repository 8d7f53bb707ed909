/*
 * Gives the app its Material 3 look. It builds a fixed light color scheme from the brand colors, a
 * scale of rounded corners, and a typography that keeps the defaults but makes headlines and
 * titles heavier. EvveTixTheme passes these three values to MaterialTheme around the given
 * content. The brand colors are public, so screens can also use them directly outside the scheme.
 */
package com.evvetix.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val BrandInk = Color(0xFF2B1E17)
val BrandInkSoft = Color(0xFF3A2A20)
val BrandCream = Color(0xFFF6F1E9)
val BrandPaper = Color(0xFFFFFFFF)
val BrandSand = Color(0xFFEDE4D8)
val BrandAmber = Color(0xFFF7A03C)
val BrandOrange = Color(0xFFF08A24)
val BrandRust = Color(0xFFB93A28)
val BrandMuted = Color(0xFF7A6A5D)

/**
 * Only a light scheme exists, and EvveTixTheme always passes it, so dark system mode does not
 * change any colors. Roles not named here keep the lightColorScheme defaults. secondaryContainer
 * is the same ink as secondary, so containers in that role render dark with cream content.
 */
private val BrandColors = lightColorScheme(
  primary = BrandOrange,
  onPrimary = BrandInk,
  primaryContainer = Color(0xFFFFE3C2),
  onPrimaryContainer = Color(0xFF5A2E05),
  secondary = BrandInk,
  onSecondary = BrandCream,
  secondaryContainer = BrandInk,
  onSecondaryContainer = BrandCream,
  tertiary = BrandAmber,
  onTertiary = BrandInk,
  background = BrandCream,
  onBackground = BrandInk,
  surface = BrandPaper,
  onSurface = BrandInk,
  surfaceVariant = BrandSand,
  onSurfaceVariant = BrandMuted,
  error = Color(0xFFB3261E),
  onError = Color.White,
  outline = Color(0xFFD8CCBD),
  outlineVariant = Color(0xFFE6DCCD),
)

/**
 * Corner radii grow from 8 dp at extraSmall to 28 dp at extraLarge.
 */
private val BrandShapes = Shapes(
  extraSmall = RoundedCornerShape(8.dp),
  small = RoundedCornerShape(10.dp),
  medium = RoundedCornerShape(14.dp),
  large = RoundedCornerShape(20.dp),
  extraLarge = RoundedCornerShape(28.dp),
)

// Стандартная типографика с усиленным весом заголовков и крупных подписей.
private val base = Typography()
/**
 * copy keeps every text style not named here at its default; only fontWeight changes on the ones
 * named.
 */
private val BrandTypography = base.copy(
  headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
  headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold),
  titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold),
  titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
  labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
)

@Composable
fun EvveTixTheme(content: @Composable () -> Unit) {
  MaterialTheme(
    colorScheme = BrandColors,
    shapes = BrandShapes,
    typography = BrandTypography,
    content = content,
  )
}
