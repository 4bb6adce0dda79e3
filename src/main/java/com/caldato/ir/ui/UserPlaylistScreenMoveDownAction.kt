package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.proto.Playlist

// Move a track down one slot (row i to row i + 1).
internal fun userPlaylistScreenMoveDownAction(i: Int, ids: List<Long>, state: AppState, p: Playlist, fail: (String) -> Unit): () -> Unit {
    // The target is always the next index. For example, row 3 moves to slot 4 in the captured ids
    // order.
    return { userPlaylistScreenMove(ids, state, p, fail, i, i + 1) }
}
