package com.caldato.ir.ui

import androidx.compose.runtime.Composable

/** Shorthand accessor for the active palette. */
internal object Theme {
    val colors: Palette
        /**
         * Reads the palette from composition, so only composable code can use this.
         */
        @Composable get() = LocalPalette.current
}
