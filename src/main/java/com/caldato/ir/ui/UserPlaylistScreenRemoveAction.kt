package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Playlist

// Remove the track id at row i from the playlist.
internal fun userPlaylistScreenRemoveAction(state: AppState, p: Playlist, ids: List<Long>, i: Int, fail: (String) -> Unit): () -> Unit {
    // ids[i] is read when the click happens, from the list captured at build time. Only that
    // single id is removed.
    return { state.removeFromPlaylist(p.id, listOf(ids[i]), fail) }
}
