package com.caldato.ir.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * An immutable set of UI colours, with a flag for whether it is a dark palette.
 */
@Immutable
data class Palette(
    val dark: Boolean,
    val background: Color,
    val surface: Color,
    /** Primary text. */
    val text: Color,
    val secondary: Color,
    val separator: Color,
    val glassTint: Color,
    val cardTint: Color,
    val sheetTint: Color,
    val dialogTint: Color,
    val dim: Color,
    val buttonSurface: Color,
    val track: Color,
)
