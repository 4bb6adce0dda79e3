package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track

// TrackRow play click → start the playlist at that index.
internal fun userPlaylistScreenPlayAction(state: AppState, tracks: List<Track>, i: Int): () -> Unit {
    // The lambda captures this list and index, so playback starts at row i of tracks as they were
    // when the row was built.
    return { state.play(tracks, i) }
}
