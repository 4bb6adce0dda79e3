/*
 * Shows the player's Up Next list, driven by the player state flow from state.player. The header
 * shows the song count, a shuffle marker and the total duration. The body is either an empty-state
 * message or a LazyColumn with one row per Up Next entry. Each entry is an index into ps.queue,
 * and that index also serves as the row key. A long-press drag on the list writes draggingKey and
 * dragOffset, which the held row reads to move itself, and the drag reorders songs through
 * state.player.move one slot at a time. Taps call jumpTo, the close button calls removeAt and
 * Clear calls clearUpNext, each with the queue index.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.formatDuration

/**
 * Up Next queue. Rows can be reordered with a long-press drag, tapped to jump to them,
 * or removed with the close button.
 */
@Composable
fun QueuePanel(state: AppState, modifier: Modifier = Modifier) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    // upNext holds queue indices, not tracks, so every lookup below goes through ps.queue.
    val upNext = ps.upNext
    // Position in Up Next where playback wraps around to the start of the queue.
    val restartAt = if (ps.index >= 0) ps.queue.lastIndex - ps.index else upNext.size
    // Shared by the LazyColumn and the drag handler, which reads layoutInfo from it at event time
    // instead of capturing a layout.
    val listState = rememberLazyListState()

    // ---- Long-press + drag reorder ----
    var draggingKey by remember { mutableStateOf<Int?>(null) }
    // Pixel offset of the held row from its laid-out slot, added up from drag deltas and reset to
    // 0 on start, end and cancel.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // The pointerInput block is created once, so it reads the current Up Next order through this
    // holder instead of the list captured when the gesture began.
    val latestUpNext by rememberUpdatedState(upNext)

    // The header takes its natural height and the body below takes the rest through weight(1f).
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Header: title, summary and queue actions
        Row(
            Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight pushes the download and Clear actions to the row's end.
            Column(Modifier.weight(1f)) {
                Text("Playing Next", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Adds up durationMs of every queue entry that upNext points to.
                val totalMs = upNext.sumOf { ps.queue[it].durationMs }
                Text(
                    buildString {
                        // The shuffle marker comes first, then the count, then the duration, all
                        // joined with " · ".
                        if (ps.shuffle) append("Shuffled · ")
                        append(if (upNext.size == 1) "1 song" else "${upNext.size} songs")
                        // Leaves the duration out when the sum is 0, so the summary shows only the
                        // song count in that case.
                        if (totalMs > 0) append(" · ${formatDuration(totalMs)}")
                    },
                    color = c.secondary, fontSize = 13.sp,
                )
            }
            if (upNext.isNotEmpty()) {
                // Passes the resolved tracks in Up Next order.
                DownloadAllButton(state, upNext.map { ps.queue[it] }, "your queue", size = 36.dp)
                // remember(state) keeps one lambda instance across recompositions until state
                // changes.
                TextAction("Clear", onClick = remember(state) { { state.player.clearUpNext() } })
            }
        }

        // The message fills the remaining height and centres itself in it.
        if (upNext.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    "Nothing else queued.\nUse “Play Next” or “Add to Queue” on any song.",
                    color = c.secondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            }
        } else {
            // The gesture is keyed on a constant; the list layout is read from listState
            // at gesture time.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) {
                    // onDragStart picks the visible item whose vertical span contains the touch y.
                    // Only Int keys count, so the String-keyed restart header can never be held,
                    // and a touch on it leaves draggingKey null, which makes onDrag ignore the
                    // gesture.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { off ->
                            draggingKey = listState.layoutInfo.visibleItemsInfo
                                .firstOrNull { it.key is Int && off.y.toInt() in it.offset until (it.offset + it.size) }
                                ?.key as? Int
                            dragOffset = 0f
                        },
                        onDragEnd = { draggingKey = null; dragOffset = 0f },
                        onDragCancel = { draggingKey = null; dragOffset = 0f },
                        onDrag = { change, delta ->
                            val key = draggingKey ?: return@detectDragGesturesAfterLongPress
                            change.consume()
                            dragOffset += delta.y
                            val items = listState.layoutInfo.visibleItemsInfo
                            val dragged = items.firstOrNull { it.key == key }
                                ?: return@detectDragGesturesAfterLongPress
                            // Where is the dragged row's center now?
                            val center = dragged.offset + dragged.size / 2 + dragOffset
                            val target = items.firstOrNull {
                                // The target is the other Int-keyed row whose span contains the
                                // held row's moved centre. Even a far target moves the song only
                                // one slot: with from 2 and to 5, next is 3 and the call is
                                // move(order[2], order[3]). draggingKey then becomes order[next],
                                // and dragOffset drops by the gap between the two slots in the
                                // pre-move layout. For example, with the held row at offset 300,
                                // the neighbour at 450 and dragOffset 160, the new offset is 10,
                                // so the row stays under the finger.
                                it.key != key && it.key is Int && center.toInt() in it.offset until (it.offset + it.size)
                            } ?: return@detectDragGesturesAfterLongPress
                            // Move in Up Next coordinates: slide the dragged song one slot toward the
                            // hovered one.
                            val order = latestUpNext
                            val from = order.indexOf(key)
                            val to = order.indexOf(target.key as Int)
                            if (from < 0 || to < 0) return@detectDragGesturesAfterLongPress
                            val next = if (to > from) from + 1 else from - 1
                            state.player.move(order[from], order[next])
                            // Keep the dragged item under the finger across the reorder
                            draggingKey = order[next]
                            val draggedNow = items.firstOrNull { it.key == order[next] } ?: target
                            dragOffset -= (draggedNow.offset - dragged.offset)
                        },
                    )
                },
                state = listState,
            ) {
                // restartAt is the Up Next position where playback wraps to the queue start. With
                // a queue of 10 and index 6 it is 9 − 6 = 3, so the header goes before the fourth
                // row. It equals upNext.size when index is negative, so no header appears then,
                // and at 0 the check skips it.
                upNext.forEachIndexed { i, qi ->
                    if (i == restartAt && restartAt > 0) {
                        // The String key cannot collide with the Int queue-index keys of the song
                        // rows.
                        item(key = RESTART_HEADER) {
                            Text(
                                "Then from the start",
                                color = c.secondary, fontSize = 13.sp,
                                modifier = Modifier.padding(start = 4.dp, top = 14.dp, bottom = 4.dp),
                            )
                        }
                    }
                    item(key = qi) {
                        // If qi no longer points into the queue, the item emits nothing.
                        val track = ps.queue.getOrNull(qi) ?: return@item
                        // Reading draggingKey here recomposes the row when a drag starts, ends or
                        // hands over to another key.
                        val isDragging = draggingKey == qi
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .height(60.dp)
                                .graphicsLayer {
                                    // dragOffset is read inside the layer block, so each drag
                                    // delta updates only this layer and does not recompose the
                                    // row.
                                    if (isDragging) {
                                        translationY = dragOffset
                                        // Scales the held row up by 3% together with the shadow
                                        // below.
                                        scaleX = 1.03f; scaleY = 1.03f
                                    }
                                }
                                .then(
                                    // Lift the held row while it is dragged
                                    if (isDragging) Modifier
                                        .shadow(12.dp, Shapes.field)
                                        .background(c.surface, Shapes.field)
                                    else Modifier
                                )
                                .clip(Shapes.field)
                                .clickable { state.player.jumpTo(qi) }
                                .padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Artwork is drawn at 44 dp inside the 60 dp row.
                            Artwork(state, track, Modifier.size(44.dp), shape = Shapes.artworkSmall)
                            Spacer(Modifier.width(12.dp))
                            // Takes the width left after the artwork and buttons, so long titles
                            // and artists are cut with an ellipsis on one line.
                            Column(Modifier.weight(1f)) {
                                Text(track.title, color = c.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(track.artist, color = c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // Remove the song from the queue
                            Box(
                                Modifier.size(40.dp).clip(Shapes.pill).clickable { state.player.removeAt(qi) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // removeAt gets the queue index qi, not the row's position in Up
                                // Next.
                                Icon(Icons.close, "Remove from queue", Modifier.size(18.dp), tint = c.secondary)
                            }
                            // Drag handle (purely visual — long-press anywhere on row to reorder)
                            Icon(Icons.dragHandle, "Hold to reorder", Modifier.padding(end = 6.dp).size(22.dp), tint = c.secondary)
                        }
                    }
                }
            }
        }
    }
}

// Lazy list key of the header shown where Up Next wraps around to the start of the queue.
private const val RESTART_HEADER = "restart-header"
