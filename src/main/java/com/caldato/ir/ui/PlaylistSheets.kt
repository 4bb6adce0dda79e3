/*
 * Opens one glass bottom sheet for a playlist action and fills it according to the PlaylistSheet
 * it receives: an AddTo request goes to AddToPlaylistSheet and a Name request goes to the naming
 * form here. The naming form keeps its text, error and busy flag in state keyed on the sheet. It
 * sends either a create or a rename through AppState on a coroutine and closes only when that call
 * returns no message.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlaylistSheet
import com.caldato.ir.ui.glass.GlassBottomSheet
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.launch

/** The playlist sheet that [sheet] asks for: add songs to a playlist, or name one. */
@Composable
fun BoxScope.PlaylistSheetHost(state: AppState, sheet: PlaylistSheet, backdrop: Backdrop, onClose: () -> Unit) {
    // Dismissing the sheet calls onClose whichever content is shown.
    GlassBottomSheet(backdrop = backdrop, onDismiss = onClose) {
        when (sheet) {
            is PlaylistSheet.AddTo -> AddToPlaylistSheet(state, sheet, onClose)
            is PlaylistSheet.Name -> PlaylistNameSheet(state, sheet, onClose)
        }
    }
}

/**
 * Names a playlist: a new one (created with [PlaylistSheet.Name.audioIds]) when the sheet has no
 * playlist, otherwise a rename. Success closes the sheet; a failure shows its message.
 */
@Composable
private fun PlaylistNameSheet(state: AppState, sheet: PlaylistSheet.Name, onClose: () -> Unit) {
    val c = Theme.colors
    val p = sheet.playlist
    // Starts from the playlist's current name for a rename and from empty for a new playlist; a
    // new sheet value resets it.
    var name by remember(sheet) { mutableStateOf(p?.name.orEmpty()) }
    var error by remember(sheet) { mutableStateOf<String?>(null) }
    var busy by remember(sheet) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            if (p == null) "New Playlist" else "Rename Playlist",
            color = c.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        )
        SheetField("Name", name) { name = it }
        error?.let { Text(it, color = accent, fontSize = 13.sp) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextAction("Cancel", c.secondary, onClose)
            // Disabled while a request runs or while the name is empty or only spaces, so a blank
            // name is never sent.
            AccentButton(if (p == null) "Create" else "Save", enabled = !busy && name.isNotBlank()) {
                busy = true
                error = null
                scope.launch {
                    // The name is trimmed before sending, so "  Road Trip " is saved as "Road
                    // Trip"; a create passes the sheet's audioIds, while a rename passes only the
                    // playlist id.
                    val failure = if (p == null) state.createPlaylist(name.trim(), sheet.audioIds)
                    else state.savePlaylistName(p.id, name.trim())
                    busy = false
                    // busy clears before the result is checked, so after a failure the button is
                    // enabled again and the message appears under the field.
                    if (failure == null) onClose() else error = failure
                }
            }
        }
    }
}
