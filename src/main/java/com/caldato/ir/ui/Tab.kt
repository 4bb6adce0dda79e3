/*
 * Lists the four top-level tabs, each pairing its display label with an icon from Icons.
 */
package com.caldato.ir.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Top-level app tabs. */
enum class Tab(val label: String, val icon: ImageVector) {
    Library("Library", Icons.library),
    Browse("Browse", Icons.explore),
    Search("Search", Icons.search),
    Account("Account", Icons.person),
}
