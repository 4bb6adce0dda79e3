package com.caldato.ir.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Slot content that draws nothing, for headers that need no trailing actions; one shared lambda
 * avoids a new instance each call.
 */
private val glassHeaderEmptyRowContent: @Composable RowScope.() -> Unit = {
}

private val glassHeaderBackIcon: @Composable () -> Unit = { Icon(Icons.Back, "Back", tint = accent) }
