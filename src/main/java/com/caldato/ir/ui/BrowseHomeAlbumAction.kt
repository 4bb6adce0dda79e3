/*
 * Click handler that opens an album's Browse page, by id and title, through the given Nav.
 */
package com.caldato.ir.ui

import com.caldato.ir.proto.Album

internal class BrowseHomeAlbumAction(
    private val nav: Nav,
    private val album: Album,
) : () -> Unit {
    override operator fun invoke() {
        nav.open(BrowseRoute.AlbumPage(album.id, album.title))
    }
}
