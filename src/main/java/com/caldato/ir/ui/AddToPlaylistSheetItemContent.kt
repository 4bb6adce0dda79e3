package com.caldato.ir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlaylistSheet
import com.caldato.ir.proto.Playlist
import kotlinx.coroutines.launch

/**
 * Bulk "add to playlist(s)" sheet. Uses the same [UserPlaylistRow] as the user-playlists sheet, but the
 * trailing slot becomes a per-row add button. [PlaylistSheet.AddTo] carries one or many tracks; both go
 * through [AppState.addToPlaylist] with [PlaylistSheet.AddTo.audioIds].
 *
 * Each tap awaits exactly one [AppState.addToPlaylist] call for just that playlist, showing a spinner on
 * the tapped row. Success closes the sheet; on failure the row goes back to its add button and the error
 * is shown inline.
 */
@Composable
internal fun AddToPlaylistSheet(state: AppState, sheet: PlaylistSheet.AddTo, onClose: () -> Unit) {
    val c = Theme.colors
    val playlists by state.playlists.collectAsState()
    // Playlists that already hold the tracks; their rows show a check mark instead of the add button.
    val marked by remember(sheet.audioIds, playlists) { mutableStateOf(addToPlaylistSheetAlreadyIn(playlists, sheet.audioIds)) }
    // Id of the playlist whose add is in flight, if any.
    var busy by remember(sheet.audioIds) { mutableStateOf<Long?>(null) }
    // Latest add failure for this sheet, shown inline.
    var error by remember(sheet.audioIds) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
        Text("Add to playlist", modifier = Modifier.padding(start = 22.dp, top = 18.dp, bottom = 4.dp), color = c.text)
        // Copy the delegated state into a local so the null check smart-casts it for the Text
        // below.
        val err = error
        if (err != null) {
            Text(err, modifier = Modifier.padding(start = 22.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().height(460.dp), contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp)) {
            // Rows are keyed by playlist id, so each row's slot stays tied to its playlist when
            // the list changes.
            items(playlists, key = { it.id }) { p ->
                val has = p.id in marked
                UserPlaylistRow(
                    state,
                    p,
                    {
                        // The spinner check comes first, so an in-flight row shows progress even
                        // if it also counts as already added.
                        if (busy == p.id) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp)
                        } else if (has) {
                            Icon(Icons.check, "Already added", Modifier.size(20.dp), tint = accent)
                        } else {
                            Icon(Icons.add, null, Modifier.size(20.dp), tint = c.secondary)
                        }
                    },
                    {
                        // Only one add at a time, and never onto a playlist that already holds the tracks.
                        if (busy == null && !has) {
                            // busy is set synchronously, before the coroutine starts, so a second
                            // tap on any row is rejected at once.
                            busy = p.id
                            // Clear the previous failure so a stale message does not sit beside a
                            // new attempt.
                            error = null
                            scope.launch {
                                val failure = state.addToPlaylist(p.id, sheet.audioIds)
                                // Reset before branching, so that after a failure the row shows
                                // its add button again and can be retried.
                                busy = null
                                if (failure == null) {
                                    // On success the whole sheet closes. Adding to a second
                                    // playlist needs a fresh sheet.
                                    onClose()
                                } else {
                                    error = failure
                                }
                            }
                        }
                    }
                )
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp), horizontalArrangement = Arrangement.End) {
            TextAction("New Playlist") { state.newPlaylist(sheet.audioIds) }
            // Closes without adding anything. An add that is already in flight is not cancelled
            // here.
            Button(onClick = onClose) { Text("Done") }
        }
    }
}

/** Ids of the [playlists] that already hold every one of [audioIds]. */
internal fun addToPlaylistSheetAlreadyIn(playlists: List<Playlist>, audioIds: List<Long>): Set<Long> =
    playlists.filter { it.audioIds.containsAll(audioIds) }.mapTo(HashSet()) { it.id }
