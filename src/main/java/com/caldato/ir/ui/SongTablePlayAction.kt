/*
 * Captures a track list and an index so that a no-argument callback can later call state.play with
 * them.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track

internal class SongTablePlayAction(
    private val state: AppState,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override operator fun invoke() {
        state.play(tracks, index)
    }
}
