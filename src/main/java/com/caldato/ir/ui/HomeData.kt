/*
 * Bundles a library overview, its artist, album and smart playlist lists, and a count of duplicate
 * groups into one value.
 */
package com.caldato.ir.ui

import com.caldato.ir.proto.Album
import com.caldato.ir.proto.Artist
import com.caldato.ir.proto.LibraryOverview
import com.caldato.ir.proto.SmartPlaylist

internal data class HomeData(
    val overview: LibraryOverview,
    val artists: List<Artist>,
    val albums: List<Album>,
    val playlists: List<SmartPlaylist>,
    val duplicateGroups: Int,
)
