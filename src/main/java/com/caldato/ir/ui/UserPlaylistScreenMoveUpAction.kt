package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Playlist

// Move a track up one slot (row i to row i - 1).
internal fun userPlaylistScreenMoveUpAction(i: Int, ids: List<Long>, state: AppState, p: Playlist, fail: (String) -> Unit): () -> Unit {
    // The target is always the previous index. For example, row 3 moves to slot 2 using the ids
    // captured here.
    return { userPlaylistScreenMove(ids, state, p, fail, i, i - 1) }
}
