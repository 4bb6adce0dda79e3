package com.caldato.ir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.proto.Playlist
import com.caldato.ir.ui.glass.MenuItem

class PlaylistItemContent(
  private val items: List<Any?>, 
  private val ids: List<Any?>, 
  private val state: AppState, 
  private val playlist: Playlist, 
  private val fail: Function1<Any?, Unit>?, 
  private val tracks: List<Any?>, 
  private val palette: Palette, 
  private val playerDelegate: State<Any?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
  @Composable
  override operator fun invoke(
    scope: LazyGridItemScope,
    i: Int,
  ) {
    val t = items[i] as Track
    val roleMenuItems = buildList {
      if (i > 0) {
        // The remember keys include the index, so a row that moves to a new position gets a fresh
        // callback instead of one bound to its old index.
        val onMoveUp = remember(ids, state, playlist, fail, i) {
          { -> 
            moveTrackUp(i, ids, state, playlist, fail)
          }
        }
        add(MenuItem("Move Up", Icons.chevronUp, onClick = onMoveUp))
      }

      // Bounded by tracks, not items, so "Move Down" is offered only when a later track exists in
      // that list.
      if (i < tracks.lastIndex) {
        val onMoveDown = remember(ids, state, playlist, fail, i) {
          { -> 
            moveTrackDown(i, ids, state, playlist, fail)
          }
        }
        add(MenuItem("Move Down", Icons.chevronDown, onClick = onMoveDown))
      }

      // Removal is offered on every row, including the first and last.
      val onRemove = remember(state, playlist, ids, i, fail) {
        { -> 
          removeTrack(state, playlist, ids, i, fail)
        }
      }

      add(MenuItem("Remove from Playlist", Icons.close, onClick = onRemove))
    }
    Column(
      modifier = Modifier, 
      verticalArrangement = Arrangement.Top, 
      horizontalAlignment = Alignment.Start,
    ) {
      // Reading the player state here re-runs this block when the current track changes; matching
      // is by key, so a second entry with the same key also shows as playing.
      val current = playerOf(playerDelegate).current
      TrackRow(
        state = state, 
        track = t, 
        playing = current?.key == t.key, 
        menuItems = roleMenuItems, 
        onClick = remember(state, tracks, i) { 
          { -> 
            playTrack(
              state, 
              tracks, 
              i,
            )
          }
        },
      )
      HorizontalDivider(
        modifier = Modifier.padding(start = 78.dp), 
        thickness = 0.5.dp, 
        color = palette.separator,
      )
    }
  }
}
