package com.caldato.ir.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Shown as a grid item when a playlist has no songs, pointing to the menu action that fills it.
 */
private val playlistsEmptyNote: @Composable LazyGridItemScope.() -> Unit = {
    Note("No songs yet. Open a song's menu and choose Add to Playlist.")
}
