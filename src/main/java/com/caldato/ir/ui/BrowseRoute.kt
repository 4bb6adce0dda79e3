/*
 * Lists the browse destinations. List screens are objects without parameters, while detail pages
 * carry an id and a display label. Playlist pages use a String id, but user playlist pages use a
 * Long.
 */
package com.caldato.ir.ui

sealed interface BrowseRoute {
    data object Home : BrowseRoute
    data object Artists : BrowseRoute
    data class ArtistPage(val id: Long, val name: String) : BrowseRoute
    data object Albums : BrowseRoute
    data class AlbumPage(val id: Long, val title: String) : BrowseRoute
    data object Playlists : BrowseRoute
    data class PlaylistPage(val id: String, val title: String) : BrowseRoute
    data class UserPlaylistPage(val id: Long, val name: String) : BrowseRoute
    data object Duplicates : BrowseRoute
}
