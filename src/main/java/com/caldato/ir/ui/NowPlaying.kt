/*
 * Shows the now-playing screen inside a liquid-glass bottom sheet, with one layout for wide
 * screens and one for narrow screens, chosen by LocalWide. NowPlayingSheet reads the player state
 * flow and the queueOpen flag. It sizes a square art slot from the sheet's constraints, then
 * places either PlayerArtwork or QueuePanel beside or above PlayerControls. PlayerArtwork and
 * PlayerControls each collect the player flow themselves. PlayerControls sends its actions to
 * state.player and flips state.queueOpen, which the sheet observes to swap artwork for the queue.
 */
package com.caldato.ir.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.formatDuration
import com.caldato.ir.player.RepeatMode
import com.caldato.ir.ui.glass.AnchorTracker
import com.caldato.ir.ui.glass.GlassBottomSheet
import com.caldato.ir.ui.glass.LiquidIconButton
import com.caldato.ir.ui.glass.LiquidSlider
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.menuAnchor

import kotlin.math.max

/**
 * Now Playing as a liquid-glass bottom sheet. Closes itself when nothing is
 * playing; wide layouts put artwork (or the queue) beside the controls.
 */
@Composable
fun BoxScope.NowPlayingSheet(state: AppState, backdrop: Backdrop, onClose: () -> Unit) {
    val player by state.player.state.collectAsState()
    // With no current track, onClose is called during composition and nothing is emitted, so this
    // runs again on every recomposition while current stays null.
    val track = player.current ?: run { onClose(); return }

    // The wide branch returns early, so the narrow sheet below is only built when LocalWide is
    // false.
    val wide = LocalWide.current
    val queueOpen by state.queueOpen.collectAsState()
    if (wide) {
        GlassBottomSheet(
            backdrop = backdrop,
            onDismiss = onClose,
            modifier = Modifier.heightIn(max = 580.dp).fillMaxHeight(),
            topRadius = 1000.dp,
            slug = 3.dp,
        ) {
            SheetHandle(onClose)
            // Constraints are read inside the padding. For example, maxWidth 900dp and maxHeight
            // 500dp gives min(500, 405, 460) = 405dp.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(start = 36.dp, end = 36.dp, bottom = 28.dp),
            ) {
                // Square art: capped by available height, ~45% of width and 460dp.
                val artSize = minOf(maxHeight, maxWidth * 0.45f, 460.dp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The queue panel takes exactly artSize width, so opening the queue keeps the
                    // weighted controls column the same width.
                    if (queueOpen) {
                        QueuePanel(state, modifier = Modifier.width(artSize).fillMaxHeight())
                    } else {
                        PlayerArtwork(state, track, artSize)
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                    ) { PlayerControls(state) }
                }
            }
        }
        return
    }

    GlassBottomSheet(
        backdrop = backdrop,
        onDismiss = onClose,
        modifier = Modifier
            .padding(top = 56.dp)
            .fillMaxHeight(),
        slug = 3.dp,
    ) {
        SheetHandle(onClose)
        // Example: maxWidth 400dp and maxHeight 800dp gives min(344, 360, 440) = 344dp; the 56dp
        // subtracted matches the 28dp horizontal padding on each side of the Column below.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Square art: capped by available width, ~45% of height and 440dp.
            val artSize = minOf(maxWidth - 56.dp, maxHeight * 0.45f, 440.dp)
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (queueOpen) {
                    // Queue view: panel takes the artwork's space. Controls stay in-sheet.
                    QueuePanel(state, modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 8.dp, bottom = 16.dp))
                } else {
                    // Artwork centred in the remaining space above the controls.
                    Spacer(Modifier.weight(1f))
                    PlayerArtwork(state, track, artSize)
                    // The two equal-weight spacers split the leftover height evenly, which centres
                    // the artwork vertically.
                    Spacer(Modifier.weight(1f))
                }
                // PlayerControls emits its rows, slider and spacers directly into this Column
                // rather than into a container of its own.
                PlayerControls(state)
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Declared on ColumnScope so the handle can centre itself; the outer 56x28dp box is the clickable
 * area and the inner bar is only visual.
 */
@Composable
fun ColumnScope.SheetHandle(onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(top = 10.dp)
            .size(56.dp, 28.dp)                 // generous tap target
            .clip(Shapes.pill)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(40.dp, 5.dp).clip(Shapes.pill).background(Theme.colors.text.copy(alpha = 0.25f)))
    }
}

@Composable
private fun PlayerArtwork(state: AppState, track: Track, artSize: Dp) {
    val player by state.player.state.collectAsState()
    val downloads by state.downloads.collectAsState()
    // progress is null for tracks without a remoteId or with no entry in the downloads map; the
    // overlay then shows an indeterminate spinner.
    val progress = track.remoteId?.let { downloads[it] }
    // Shrink the artwork while paused.
    val scale by animateFloatAsState(
        targetValue = if (player.isPlaying || player.preparing) 1f else 0.82f,
        animationSpec = spring(dampingRatio = 0.6f),
    )
    // Preparing counts the same as playing for the scale target, so the artwork stays full size
    // while a track loads; the spring's 0.6 damping lets it overshoot slightly when it changes.
    Box(contentAlignment = Alignment.Center) {
        Artwork(
            state = state,
            track = track,
            modifier = Modifier.size(artSize).scale(scale)
                .shadow(24.dp, Shapes.artworkLarge),
            shape = Shapes.artworkLarge,
        )
        // The overlay repeats the artwork's size, scale and shape, so it sits exactly over the
        // scaled image during preparation.
        if (player.preparing) {
            Box(
                modifier = Modifier.size(artSize).scale(scale)
                    .clip(Shapes.artworkLarge)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A determinate ring is drawn only when the download reports a positive total;
                    // otherwise the spinner runs without a value.
                    if (progress != null && progress.total > 0) {
                        CircularProgressIndicator(progress = { progress.fraction }, color = Color.White, trackColor = Color.White.copy(alpha = 0.25f))
                    } else {
                        CircularProgressIndicator(color = Color.White)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("Downloading from Telegram…", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Returns without emitting anything when there is no current track, and relies on the caller's
 * Column to stack the pieces it emits.
 */
@Composable
private fun PlayerControls(state: AppState) {
    val c = Theme.colors
    val player by state.player.state.collectAsState()
    val track = player.current ?: return

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(track.title, color = c.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(track.artist, color = c.secondary, fontSize = 19.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        val downloaded by state.downloaded.collectAsState()
        val downloads by state.downloads.collectAsState()
        val queued by state.queued.collectAsState()
        // Both flags are false for tracks without a remoteId; downloading counts a track that is
        // either actively downloading or waiting in the queued collection, and both flags are
        // passed to the track menu.
        val isDownloaded = track.remoteId != null && downloaded.containsKey(track.remoteId)
        val downloading = track.remoteId != null && (track.remoteId in downloads || track.remoteId in queued)
        // Download button for remote tracks only.
        if (track.isRemote) {
            // Tapping after the track is downloaded does nothing; only the icon and its label
            // change.
            LiquidIconButton(
                onClick = { if (!isDownloaded) state.download(track) },
                size = 44.dp,
                background = c.buttonSurface,
            ) {
                Icon(if (isDownloaded) Icons.downloaded else Icons.cloudDownload,
                    if (isDownloaded) "Downloaded" else "Download", Modifier.size(22.dp), tint = accent)
            }
            Spacer(Modifier.width(10.dp))
        }
        // Track menu, anchored to the more button.
        val menus = LocalMenus.current
        val dialogs = LocalDialogs.current
        // The tracker is remembered across recompositions; menuAnchor records the button's bounds,
        // and they are read at click time to position the menu.
        val moreAnchor = remember { AnchorTracker() }
        LiquidIconButton(
            onClick = { menus.showTrackMenu(moreAnchor.bounds(), state, dialogs, track, isDownloaded, downloading, null) },
            size = 44.dp,
            modifier = Modifier.menuAnchor(moreAnchor),
            background = c.buttonSurface,
        ) {
            Icon(Icons.more, "More options", Modifier.size(22.dp), tint = c.text)
        }
    }
    // Any player error is shown in the accent colour under the title row until the state clears
    // it.
    player.error?.let {
        Text(it, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = accent, fontSize = 13.sp)
    }

    Spacer(Modifier.height(18.dp))
    // Local scrub value while dragging; seeks once on release.
    var scrub by remember { mutableStateOf<Float?>(null) }
    // Clamping the duration to at least 1ms avoids dividing by zero for unknown or zero durations.
    // For example, 90000ms of 180000ms gives 0.5.
    val dur = player.durationMs.coerceAtLeast(1L)
    val position = (player.positionMs.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
    // While dragging, the slider shows the local scrub value. On release it seeks once to f*dur,
    // for example 0.25 × 180000 = 45000ms, then clears scrub so the slider follows the player
    // again. The slider is disabled while preparing.
    LiquidSlider(
        value = { scrub ?: position },
        onValueChange = { scrub = it },
        modifier = Modifier.height(28.dp),
        onValueChangeFinished = { f -> state.player.seekTo((f * dur).toLong()); scrub = null },
        enabled = !player.preparing,
        thumbColor = c.text.copy(alpha = 0.85f),
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The elapsed label follows the thumb during a drag; remaining time uses the raw
        // durationMs and is clamped at 0, so an unknown duration shows -0 rather than a negative
        // value.
        val shown = scrub?.let { (it * dur).toLong() } ?: player.positionMs
        Text(formatDuration(shown), modifier = Modifier.weight(1f), color = c.secondary, fontSize = 12.sp)
        Text("-" + formatDuration(max(player.durationMs - shown, 0L)), color = c.secondary, fontSize = 12.sp)
    }

    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiquidIconButton(
            onClick = { state.player.previous() }, size = 64.dp,
        ) { Icon(Icons.previous, "Previous", Modifier.size(36.dp), tint = c.text) }
        // The pause icon also appears while preparing, which keeps it consistent with the artwork
        // scale rule.
        LiquidIconButton(
            onClick = { state.player.toggle() }, size = 84.dp, tint = accent,
        ) { Icon(if (player.isPlaying || player.preparing) Icons.pause else Icons.play,
            "Play/Pause", Modifier.size(42.dp), tint = Color.White) }
        LiquidIconButton(
            onClick = { state.player.next() }, size = 64.dp,
        ) { Icon(Icons.next, "Next", Modifier.size(36.dp), tint = c.text) }
    }

    // Volume slider beneath the play controls.
    Spacer(Modifier.height(14.dp))
    // The volume row uses smaller buttons and icons than the transport row above it.
    VolumeControl(
        state = state,
        modifier = Modifier.fillMaxWidth(),
        buttonSize = 40.dp, iconSize = 20.dp, sliderHeight = 28.dp,
    )

    Spacer(Modifier.height(10.dp))
    // Shuffle, repeat, queue position and queue toggle.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // This collects the same queueOpen flow that NowPlayingSheet observes, so the toggle below
        // swaps the artwork for QueuePanel.
        val queueOpen by state.queueOpen.collectAsState()
        ToggleIcon(Icons.shuffle, player.shuffle, "Shuffle") { state.player.toggleShuffle() }
        // The repeat button shows as active only for RepeatMode.One; any other mode reached
        // through cycleRepeat shows as off.
        ToggleIcon(Icons.repeatOne, player.repeat == RepeatMode.One, "Repeat song") { state.player.cycleRepeat() }
        // index is zero-based, so index 0 in a 12-item queue reads "1 of 12".
        Text(
            "${player.index + 1} of ${player.queue.size}",
            color = c.secondary, fontSize = 13.sp,
            modifier = Modifier.align(Alignment.CenterVertically),
        )
        ToggleIcon(Icons.queue, queueOpen, "Playing next") { state.queueOpen.value = !queueOpen }
    }
}

/**
 * Passes Color.Unspecified as the button tint when off; when on, the button gets the accent and
 * the icon turns white, and otherwise the icon uses the secondary colour.
 */
@Composable
private fun ToggleIcon(icon: ImageVector, on: Boolean, description: String, onClick: () -> Unit) {
    val c = Theme.colors
    // Active state fills with the accent and turns the icon white.
    LiquidIconButton(
        onClick = onClick,
        size = 44.dp,
        tint = if (on) accent else Color.Unspecified,
    ) { Icon(icon, description, Modifier.size(22.dp), tint = if (on) Color.White else c.secondary) }
}
