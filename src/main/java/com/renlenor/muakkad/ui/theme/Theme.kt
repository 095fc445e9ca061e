/*
 * Builds the app's Material 3 theme from two fixed color schemes, light and dark, and a wrapper
 * composable that picks one and pairs it with the shared Typography. Screens are wrapped in
 * MuakkadTheme, which by default follows the system dark-mode setting, though a caller can force
 * either scheme by passing darkTheme.
 */
package com.renlenor.muakkad.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Most light roles reuse the named brand colors, while the tertiary, outline and surface-variant
 * roles use inline values. Roles not listed keep the Material light defaults.
 */
private val LightColors = lightColorScheme(
    primary = MuakkadGreen,
    onPrimary = Color.White,
    primaryContainer = MuakkadMint,
    onPrimaryContainer = MuakkadDark,
    secondary = MuakkadGreen,
    secondaryContainer = MuakkadMint,
    onSecondaryContainer = MuakkadDark,
    tertiary = Color(0xFF8A5A00),
    tertiaryContainer = Color(0xFFFFF3CD),
    onTertiaryContainer = Color(0xFF3B2F00),
    background = MuakkadCream,
    surface = MuakkadPaper,
    onSurface = MuakkadDark,
    surfaceVariant = Color(0xFFF1F5F2),
    onSurfaceVariant = Color(0xFF60726E),
    error = MuakkadDanger,
    errorContainer = Color(0xFFFFDAD5),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF879994),
    outlineVariant = Color(0xFFD6E0DC)
)

/**
 * Every dark role uses an inline value except secondary, which is the lime brand color. Roles not
 * listed keep the Material dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF67D7C5),
    onPrimary = Color(0xFF003730),
    primaryContainer = Color(0xFF005047),
    onPrimaryContainer = Color(0xFF8AF4E1),
    secondary = MuakkadLime,
    secondaryContainer = Color(0xFF294D43),
    onSecondaryContainer = Color(0xFFD3F5E9),
    tertiary = Color(0xFFFFCA72),
    tertiaryContainer = Color(0xFF5D4300),
    onTertiaryContainer = Color(0xFFFFDEA1),
    background = Color(0xFF0D1513),
    surface = Color(0xFF151F1C),
    onSurface = Color(0xFFE2ECE8),
    surfaceVariant = Color(0xFF22302C),
    onSurfaceVariant = Color(0xFFB4C9C2),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF7E958E),
    outlineVariant = Color(0xFF354A44)
)

@Composable
fun MuakkadTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The scheme is chosen on each composition of this call, so with the default argument a change
    // in the system dark-mode setting swaps the scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
