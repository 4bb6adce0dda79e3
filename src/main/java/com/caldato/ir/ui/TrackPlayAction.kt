package com.caldato.ir.ui

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track

/**
 * Starts playback of [tracks] at position [index] when invoked.
 */
internal class TrackPlayAction(
    private val state: AppState,
    private val tracks: List<Track>,
    private val index: Int
) : () -> Unit {
    /**
     * Captures the list and index at construction, so later list changes in the caller are not
     * seen.
     */
    override fun invoke() {
        state.play(tracks, index)
    }
}
