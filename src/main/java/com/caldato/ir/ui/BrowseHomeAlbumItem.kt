/*
 * Draws one album entry of a lazy list as an AlbumTile, fetching the entry by index from a mixed
 * item list.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Album

internal class BrowseHomeAlbumItem(
    private val items: List<Any>,
    private val state: AppState,
    private val nav: Nav,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be an Album, or the cast throws.
        val album = items[index] as Album
        // The click handler is remembered per nav and album, so a recomposition reuses it until
        // either changes.
        AlbumTile(state, album, onClick = remember(nav, album) { BrowseHomeAlbumAction(nav, album) })
    }
}
