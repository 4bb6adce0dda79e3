package com.caldato.ir.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Player
import com.caldato.ir.data.Track

class SongTableItemContent(
    private val items: List<Track>,
    private val state: AppState,
    private val tracks: List<Track>,
    private val playerDelegate: State<Player>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index is into items, while play uses tracks and the same index; the two lists must line
        // up.
        val t = items[index]
        // Reading the player state here makes each row recompose when the current track or play
        // state changes.
        val current = playerDelegate.value.current
        val isCurrent = current?.key == t.key
        val playing = playerDelegate.value.isPlaying()
        // Keyed on state, tracks and index so the action is rebuilt only when what it plays
        // changes.
        val onPlay = remember(state, tracks, index) { SongTablePlayAction(state, tracks, index) }
        SongTableRow(state, t, index, isCurrent, playing, onPlay)
    }
}
