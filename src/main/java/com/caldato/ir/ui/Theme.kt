/*
 * Defines the light and dark palettes and installs one of them, with a matching Material color
 * scheme, around composed content. CaldatoTheme picks Dark or Light from its dark flag, which
 * defaults to the system setting. It provides that palette through LocalPalette and wraps the
 * content in MaterialTheme. Composables then read the palette back through Theme.colors. The
 * accent colour is the Material primary in both schemes.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Shorthand accessor for the active palette. */
internal object Theme {
    val colors: Palette
        @Composable get() = LocalPalette.current
}

val accent = Color(0xFFFA2D48)

/**
 * Palette arguments are positional, so Light and Dark must list their colours in the same order;
 * the leading Boolean is false here and true in Dark.
 */
private val Light = Palette(
    false,
    Color.White, Color(0xFFF2F2F7), Color.Black, Color(0xFF8E8E93), Color(0x1F3C3C43),
    Color(0xFFFAFAFA).copy(alpha = 0.3f), Color(0xFFF2F2F7).copy(alpha = 0.7f), Color(0xFFFAFAFA).copy(alpha = 0.4f),
    Color(0xFFFAFAFA).copy(alpha = 0.4f),
    Color(0xFF29293A).copy(alpha = 0.23f), Color.Black.copy(alpha = 0.07f),
    Color(0xFF787878).copy(alpha = 0.2f),
)

private val Dark = Palette(
    true,
    Color.Black, Color(0xFF1C1C1E), Color.White, Color(0xFF8E8E93), Color(0x33FFFFFF),
    Color(0xFF121212).copy(alpha = 0.2f), Color(0xFF1C1C1E).copy(alpha = 0.7f), Color(0xFF121212).copy(alpha = 0.35f),
    Color(0xFF121212).copy(alpha = 0.25f),
    Color(0xFF121212).copy(alpha = 0.56f), Color.White.copy(alpha = 0.16f),
    Color(0xFF787880).copy(alpha = 0.36f),
)

/**
 * Defaults to Light, so content read outside CaldatoTheme still gets a full palette; static because
 * the palette changes only when the theme flips.
 */
val LocalPalette = staticCompositionLocalOf { Light }

@Composable
fun CaldatoTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val p = if (dark) Dark else Light
    // Material's background and surface both take the palette background, and their on-colours
    // take the palette text, so Material components match palette-drawn content.
    val scheme = if (dark) darkColorScheme(primary = accent, background = p.background, onBackground = p.text, surface = p.background, onSurface = p.text)
                 else lightColorScheme(primary = accent, background = p.background, onBackground = p.text, surface = p.background, onSurface = p.text)
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
