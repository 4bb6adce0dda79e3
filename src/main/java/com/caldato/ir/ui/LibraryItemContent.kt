package com.caldato.ir.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Player
import com.caldato.ir.data.Track

/**
 * Item content for the library grid: a track row that starts playback of
 * [shown] at its index, followed by an inset divider.
 */
class LibraryItemContent(
    private val items: List<Track>,
    private val state: AppState,
    private val shown: List<Track>,
    private val c: Palette,
    private val playerDelegate: State<Player>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val t = items[index]
        val track = t
        // Reading playerDelegate here ties this item to player changes, so the highlight follows
        // the current track.
        val current = playerDelegate.value.current
        // Tracks are matched by key, so with no current track (null) no row is highlighted.
        val isCurrent = current?.key == t.key
        // The click plays shown, not items, from the same index; both lists must hold the same
        // tracks in the same order or a tap starts a different track.
        TrackRow(state, track, isCurrent) {
            state.play(
                shown, index
            )
        }
        // The 78.dp start inset keeps the divider off the leading part of the row.
        val dividerModifier = Modifier.padding(start = 78.dp)
        HorizontalDivider(modifier = dividerModifier, thickness = 0.5.dp, color = c.separator)
    }
}
