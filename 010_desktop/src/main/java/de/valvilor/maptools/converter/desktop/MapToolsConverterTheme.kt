/*
 * Builds one fixed dark Material 3 color scheme from named color constants and supplies it to
 * composable content through MaterialTheme, so any composable inside MapToolsConverterTheme reads
 * these roles from MaterialTheme.colorScheme.
 */
package de.valvilor.maptools.converter.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The public constants can also be used directly outside the theme, while the private ones below
 * only feed the scheme.
 */
val Petrol980 = Color(0xFF020B0E)
val Petrol950 = Color(0xFF031014)
val Petrol920 = Color(0xFF06191E)
val Petrol900 = Color(0xFF08232B)
val Petrol860 = Color(0xFF0B3540)
val Petrol300 = Color(0xFF8FB9C2)   // borders / separators
val Petrol220 = Color(0xFFB7D2D9)   // muted text / icons
val Petrol160 = Color(0xFFD6E8EC)   // on-primary-container
val Petrol040 = Color(0xFFF5F8FB)   // inverse surface
val Moss300 = Color(0xFFAFC8B7)     // secondary accent
private val Moss160 = Color(0xFFDCE9E0)     // on-secondary-container
val Amber300 = Color(0xFFD8BF7A)    // tertiary accent
private val Amber160 = Color(0xFFEDE0B8)    // on-tertiary-container
val Clay200 = Color(0xFFE8B7B1)     // error tones
private val Ink900 = Color(0xFF152033)      // inverse on-surface

/**
 * Several container and on-background roles use inline literals rather than named constants, and
 * outline and outlineVariant share Petrol300 at alpha 0.85 and 0.32, so the variant draws fainter.
 */
private val MapToolsDarkColorScheme = darkColorScheme(
    primary = Petrol220,
    onPrimary = Petrol950,
    primaryContainer = Petrol860,
    onPrimaryContainer = Petrol160,
    secondary = Moss300,
    onSecondary = Petrol950,
    secondaryContainer = Color(0xFF213B2D),
    onSecondaryContainer = Moss160,
    tertiary = Amber300,
    onTertiary = Petrol950,
    tertiaryContainer = Color(0xFF46391F),
    onTertiaryContainer = Amber160,
    background = Petrol950,
    onBackground = Color(0xFFF2F7F8),
    surface = Petrol920,
    onSurface = Color(0xFFF2F7F8),
    surfaceVariant = Petrol900,
    onSurfaceVariant = Petrol220,
    surfaceTint = Petrol300,
    inverseSurface = Petrol040,
    inverseOnSurface = Ink900,
    error = Clay200,
    onError = Petrol980,
    errorContainer = Color(0xFF5A211C),
    onErrorContainer = Color(0xFFF6D8D4),
    outline = Petrol300.copy(alpha = 0.85f),
    outlineVariant = Petrol300.copy(alpha = 0.32f),
    scrim = Color.Black.copy(alpha = 0.6f),
)

@Composable
fun MapToolsConverterTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is passed, so the theme never switches with the system light or dark
    // setting.
    MaterialTheme(
        colorScheme = MapToolsDarkColorScheme,
        content = content,
    )
}
