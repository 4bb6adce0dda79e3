/*
 * Shows one user playlist as a browse page whose rows can be moved, removed and played, with
 * rename and delete in the header. The playlist comes from the cached list in AppState when
 * present, and otherwise from the fetched detail; the rows always come from the fetched tracks.
 * Each row's menu actions are remembered lambdas built from the current ids, the row index and a
 * shared callback that shows errors in an OK dialog.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.tracksFor
import com.caldato.ir.proto.Playlist
import com.caldato.ir.ui.glass.DialogAction
import com.caldato.ir.ui.glass.DialogSpec
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.MenuItem

// Move the track at row from to row to, sending the playlist's whole new order.
internal fun userPlaylistScreenMove(ids: List<Long>, state: AppState, p: Playlist, fail: (String) -> Unit, from: Int, to: Int) {
    // Works on a copy of ids by calling removeAt(from) and then add(to, …). For [10, 20, 30],
    // moving 0 to 2 gives [20, 30, 10], and moving 2 to 0 gives [30, 10, 20].
    state.reorderPlaylist(p.id, ids.toMutableList().apply { add(to, removeAt(from)) }, fail)
}

/**
 * A user playlist: its songs with Move Up, Move Down and Remove in each song's menu, and Rename and
 * Delete in the header. The songs are reloaded whenever the cached playlist changes.
 */
@Composable
internal fun UserPlaylistPage(state: AppState, route: BrowseRoute.UserPlaylistPage, nav: Nav, insets: BrowseInsets) {
    val palette = Theme.colors
    val dialogs = LocalDialogs.current
    val playlists by state.playlists.collectAsState()
    val player = state.player.state.collectAsState()
    val cached = playlists.find { it.id == route.id }
    val detail = load(cached) { state.api.playlist(route.id) }
    // Prefers the cached entry and falls back to the playlist in the fetched detail; null while
    // neither is available.
    val playlist = cached ?: detail?.getOrNull()?.playlist
    // Empty while the detail is loading or after the load fails.
    val files = detail?.getOrNull()?.tracks.orEmpty()
    val ids = remember(files) { files.map { it.id } }
    val tracks = remember(files) { state.tracksFor(files) }
    // Remembered per dialogs host, so the same lambda instance is reused and the remember keys of
    // the row actions below stay stable across recompositions.
    val fail = remember(dialogs) {
        { msg: String -> dialogs.show(DialogSpec("Couldn't Change Playlist", msg, listOf(DialogAction("OK", true)))) }
    }
    BrowsePage(
        playlist?.name ?: route.name, nav, insets,
        trailing = {
            if (playlist != null) {
                TextAction("Rename") { state.renamePlaylist(playlist) }
                TextAction("Delete") {
                    dialogs.show(DialogSpec(
                        title = "Delete Playlist?",
                        message = "\"${playlist.name}\" will be deleted. Its songs stay in your library.",
                        actions = listOf(
                            DialogAction("Cancel"),
                            DialogAction("Delete", true, true) {
                                // Navigation back starts right after the delete is started,
                                // without waiting for it; deletePlaylist is given fail for its
                                // errors, and a null nav.back does nothing.
                                state.deletePlaylist(playlist.id, fail)
                                nav.back?.invoke()
                            },
                        ),
                    ))
                }
            }
        },
    ) {
        status(detail)
        // Only the status rows appear until a playlist is known, so no tracks or play controls
        // show without one.
        if (playlist == null) return@BrowsePage
        // The empty note needs a successful load, so a load that is still running or has failed
        // does not claim the playlist is empty.
        if (detail?.isSuccess == true && tracks.isEmpty()) item(span = FullSpan, content = playlistsEmptyNote)
        if (tracks.isNotEmpty()) line { PlayRow(state, tracks, player.value, "this playlist") }
        items(
            tracks.size,
            PlaylistItemKey({ i, t -> "$i:${(t as Track).key}" }, tracks),
            PlaylistItemSpan({ s, _, _ -> GridItemSpan(s.maxLineSpan) }, tracks),
            PlaylistItemType(tracks),
        ) { i ->
            val t = tracks[i]
            val menuExtras = buildList {
              if (i > 0) {
                // Keyed on ids, index and playlist, so after the order changes the row gets a
                // lambda built from the new list.
                val onMoveUp = remember(ids, state, playlist, fail, i) {
                  { -> 
                    userPlaylistScreenMoveUpAction(i, ids, state, playlist, fail)()
                  }
                }
                add(MenuItem("Move Up", Icons.chevronUp, onClick = onMoveUp))
              }

              // Bounded by tracks, so "Move Down" is offered only when a later track exists in
              // that list.
              if (i < tracks.lastIndex) {
                val onMoveDown = remember(ids, state, playlist, fail, i) {
                  { -> 
                    userPlaylistScreenMoveDownAction(i, ids, state, playlist, fail)()
                  }
                }
                add(MenuItem("Move Down", Icons.chevronDown, onClick = onMoveDown))
              }

              // Offered on every row, including the single row of a one-song playlist, where
              // neither move applies.
              val onRemove = remember(state, playlist, ids, i, fail) {
                { -> 
                  userPlaylistScreenRemoveAction(state, playlist, ids, i, fail)()
                }
              }

              add(MenuItem("Remove from Playlist", Icons.close, onClick = onRemove))
            }
            Column {
              // A row is marked current when its track key matches the player's current track, so
              // every repeat of that song is marked.
              val current = playerOf(player).current
              TrackRow(
                state = state, 
                track = t, 
                isCurrent = current?.key == t.key, 
                menuExtras = menuExtras, 
                onClick = remember(state, tracks, i) { 
                  { -> 
                    userPlaylistScreenPlayAction(
                      state, 
                      tracks, 
                      i,
                    )()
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
}
