package com.caldato.ir.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed at 20.dp so the icon keeps one size wherever the slot places it; the label "Download" is
 * read by screen readers.
 */
private val wideLayoutDownloadIcon: @Composable () -> Unit = {
    val icon = Icons.CloudDownload
    val tint = accent
    Icon(
        imageVector = icon,
        contentDescription = "Download",
        modifier = Modifier.size(20.dp),
        tint = tint
    )
}
