/*
 * Each function makes one call through the API held by the given state and returns part of the
 * response. Errors reach the caller, except in the duplicate count.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Album
import com.caldato.ir.proto.Artist
import com.caldato.ir.proto.LibraryOverview
import com.caldato.ir.proto.SmartPlaylist

suspend fun loadArtists(state: AppState): List<Artist> =
    state.api.artists(2, limit = 20L).artists

/**
 * Any exception yields 0, so callers cannot tell a failed request from having no duplicate groups.
 */
suspend fun countDuplicateGroups(state: AppState): Int =
    runCatching { state.api.duplicates().groups.size }.getOrDefault(0)

/** Like the artists, only the first 20 albums are requested. */
suspend fun loadAlbums(state: AppState): List<Album> =
    state.api.albums(limit = 20L).albums

suspend fun loadOverview(state: AppState): LibraryOverview =
    state.api.overview()

suspend fun loadSmartPlaylists(state: AppState): List<SmartPlaylist> =
    state.api.smartPlaylists().playlists
