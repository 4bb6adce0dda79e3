package com.caldato.ir.ui.glass

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One menu row: optional [icon], [label], optional [destructive]
 * flag.
 */
class MenuItem(
    val label: String,
    val icon: ImageVector? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)
