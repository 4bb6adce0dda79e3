/*
 * Draws one artist entry of a lazy list as an ArtistTile, fetching the entry by index from a mixed
 * item list.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Artist

internal class BrowseHomeArtistItem(
    private val items: List<Any>,
    private val state: AppState,
    private val nav: Nav,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be an Artist, or the cast throws.
        val artist = items[index] as Artist
        // The click handler is remembered per nav and artist, so a recomposition reuses it until
        // either changes.
        ArtistTile(state, artist, onClick = remember(nav, artist) { BrowseHomeArtistAction(nav, artist) })
    }
}
