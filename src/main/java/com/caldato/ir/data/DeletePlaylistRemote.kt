package com.caldato.ir.data

import kotlinx.coroutines.flow.update

/** The API call goes first and its failures propagate to the caller; only then is the local list updated. */
suspend fun AppState.deletePlaylistRemote(id: Long) {
    api.deletePlaylist(id)
    // Runs only if the API call returned without throwing, so a failed remote delete leaves the
    // local list untouched.
    savePlaylists(_playlists.value.filterNot { it.id == id })
    playlistsVersion.update { it + 1 }
}
