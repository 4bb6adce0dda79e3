/*
 * Click handler that opens an artist's Browse page, by id and name, through the given Nav.
 */
package com.caldato.ir.ui

import com.caldato.ir.proto.Artist

internal class BrowseHomeArtistAction(
    private val nav: Nav,
    private val artist: Artist,
) : () -> Unit {
    override operator fun invoke() {
        nav.open(BrowseRoute.ArtistPage(artist.id, artist.name))
    }
}
