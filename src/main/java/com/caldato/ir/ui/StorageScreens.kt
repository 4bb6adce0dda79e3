package com.caldato.ir.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Kept at file level so the same lambda instance is passed on every recomposition.
 */
private val storageBackIcon: @Composable () -> Unit = { Icon(Icons.Back, "Back", tint = accent) }
