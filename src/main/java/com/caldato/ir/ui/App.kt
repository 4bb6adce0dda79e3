package com.caldato.ir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track

@Composable
private fun MiniPlayer(state: AppState, backdrop: Backdrop, onOpen: () -> Unit) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    // With no current track the composable returns before emitting anything, so the mini player
    // takes no space at all.
    val track = ps.current ?: return
    // Clip and clickable come after the glass effect, so the ripple and touch area follow the pill
    // shape; padding comes last so it insets the content without shrinking the tappable area.
    Row(
        Modifier.fillMaxWidth().height(62.dp).liquidGlass(backdrop, c.glassTint, blurRadius = 3.dp, refractionHeight = 20.dp).clip(Shapes.pill).clickable(onClick = onOpen).padding(start = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(state, track, Modifier.size(46.dp), Shapes.pill)
        Spacer(Modifier.width(10.dp))
        // The weight lets the title and subtitle take whatever width is left after the artwork and
        // the two 44dp buttons, so long text is ellipsized instead of pushing the buttons off.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = c.text, fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An error message replaces the artist line
            Text(ps.error ?: track.artist, color = if (ps.error != null) Accent else c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // While the player is preparing, the spinner replaces the play/pause icon, but the box
        // stays tappable and still calls toggle.
        Box(Modifier.size(44.dp).clip(Shapes.pill).clickable { state.player.toggle() }, contentAlignment = Alignment.Center) {
            if (ps.preparing) {
                CircularProgressIndicator(color = Accent, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
            } else {
                Icon(if (ps.isPlaying) Icons.pause else Icons.play, "Play/Pause", Modifier.size(28.dp), tint = c.text)
            }
        }
        Box(Modifier.size(44.dp).clip(Shapes.pill).clickable { state.player.next() }, contentAlignment = Alignment.Center) {
            Icon(Icons.next, "Next", Modifier.size(26.dp), tint = c.text)
        }
    }
}
