/*
 * Bundles top and bottom spacing with a status-bar flag for layout.
 */
package com.caldato.ir.ui

import androidx.compose.ui.unit.Dp

data class BrowseInsets(
    val top: Dp,
    val bottom: Dp,
    val statusBar: Boolean,
)
