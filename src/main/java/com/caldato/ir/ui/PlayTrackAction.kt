/*
 * Holds a track list and a start position so that playback can be passed around as a callback with
 * no arguments.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track

/** Starts playback of [tracks] at [index]. */

private class PlayTrackAction(
    private val state: AppState,
    private val tracks: List<Track>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        state.play(tracks, index)
    }
}
