package com.caldato.ir.ui.glass

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A menu sheet's content. Provide a [title] + [items] for a list, or ship custom
 * rich [content] for anything else.
 */
class MenuSpec(
    val anchor: Rect,
    val items: List<MenuItem>,
    val title: String? = null,
    val subtitle: String? = null,
    val content: (@Composable ColumnScope.() -> Unit)? = null,
    val width: Dp = 250.dp,
    val centered: Boolean = false,
    /** Distance between the anchor and the menu. */
    val gap: Dp = 6.dp,
    /** Sizes the menu to its content instead of [width]. */
    val compact: Boolean = false,
)
