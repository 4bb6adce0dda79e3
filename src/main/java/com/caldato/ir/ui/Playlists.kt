/*
 * Small pieces for playlist lists: a note for a grid with no songs, and a clickable row for one
 * user playlist. Note, the centred secondary line, also serves other empty lists.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.songs
import com.caldato.ir.proto.Playlist

/**
 * Typed as a LazyGridItemScope extension so it can be passed straight in as a grid item's content;
 * it only delegates to Note.
 */
internal val playlistsEmptyNote: @Composable LazyGridItemScope.() -> Unit = {
    Note("No songs yet. Open a song's menu and choose Add to Playlist.")
}

/** A user playlist: its name and song count, with [trailing] at the end of the row. */
@Composable
internal fun UserPlaylistRow(state: AppState, p: Playlist, trailing: @Composable () -> Unit, onClick: () -> Unit) {
    val c = Theme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all the width left after the spacer and trailing, so a long
        // name ellipsizes instead of pushing trailing off the row.
        Column(Modifier.weight(1f)) {
            Text(p.name, color = c.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The track count is formatted by songs() rather than shown as a bare number.
            Text(songs(p.trackCount), color = c.secondary, fontSize = 13.sp)
        }
        Spacer(Modifier.width(8.dp))
        trailing()
    }
}

/** A centred secondary line, for empty lists. */
@Composable
internal fun Note(text: String) {
    // fillMaxWidth plus TextAlign.Center centres the text across the whole list width; the 32.dp
    // padding applies on every side.
    Text(
        text, Modifier.fillMaxWidth().padding(32.dp),
        color = Theme.colors.secondary, fontSize = 15.sp, textAlign = TextAlign.Center,
    )
}
