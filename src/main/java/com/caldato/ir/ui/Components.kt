/*
 * Shared Compose building blocks for the music screens: artwork with a per-track gradient
 * placeholder, track rows with download status and a context menu, and styled titles, chips,
 * buttons and cards. TrackRow reads several AppState flows to decide between download progress,
 * queued, download button or duration, and hands the same flags to showTrackMenu. showTrackMenu
 * builds its items with trackMenuItems, whose "Delete from Library" entry goes through
 * confirmDeleteFromLibrary before AppState deletes the track. Artwork falls back to
 * placeholderBrush and a note icon while rememberArtwork has no bitmap.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import com.caldato.ir.data.formatDuration
import com.caldato.ir.ui.glass.AnchorTracker
import com.caldato.ir.ui.glass.DialogAction
import com.caldato.ir.ui.glass.DialogSpec
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LiquidButton
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.MenuItem
import com.caldato.ir.ui.glass.MenuSpec
import com.caldato.ir.ui.glass.Menus
import com.caldato.ir.ui.glass.menuAnchor

// Gradients the placeholder cycles through, keyed off the track so a given
// track always gets the same one.
private val placeholderColors = listOf(
    0xFFFA2D48 to 0xFFFF8A5B,
    0xFF5E5CE6 to 0xFFBF5AF2,
    0xFF0A84FF to 0xFF64D2FF,
    0xFF30D158 to 0xFF63E6BE,
    0xFFFF9F0A to 0xFFFFD60A,
    0xFF8E8E93 to 0xFFC7C7CC,
)

/**
 * Picks one of the six gradient pairs from the key's hash, so equal keys always give the same
 * gradient; a null key hashes to 0 and gets the first pair.
 */
fun placeholderBrush(key: String?): Brush {
    val h = (key?.hashCode() ?: 0)
    // Masking clears the sign bit so a negative hashCode cannot produce a negative index; for
    // example, hash -1 becomes 2147483647, and 2147483647 % 6 = 1 selects the second pair.
    val (start, end) = placeholderColors[(h and 0x7fff_ffff) % placeholderColors.size]
    return Brush.linearGradient(listOf(Color(start), Color(end)))
}

// Loads the track's artwork asynchronously; null until it arrives or when
// there is no track.
@Composable
fun rememberArtwork(state: AppState, track: Track?): ImageBitmap? =
    produceState<ImageBitmap?>(null, track?.key) {
        // Restarts whenever track?.key changes. The state itself is remembered without keys, so
        // the previous bitmap stays shown until this assignment replaces it; a null track or a
        // null result from artwork sets it back to null.
        value = track?.let { state.artwork(it) }
    }.value

/**
 * Square or shaped cover image for a track, with a placeholder until a bitmap is available.
 */
@Composable
fun Artwork(
    state: AppState,
    track: Track?,
    modifier: Modifier = Modifier,
    shape: Shape = Shapes.artwork,
) {
    val image = rememberArtwork(state, track)
    // The gradient is always painted as the background, so it shows while loading and behind any
    // transparent parts of the image; clipping first keeps both inside the shape.
    Box(
        modifier
            .clip(shape)
            .background(placeholderBrush(track?.key)),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Shown whenever no bitmap is available, sized to 42% of the box so it scales with the
            // artwork size.
            Icon(
                Icons.musicNote,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(0.42f),
                tint = Color.White.copy(alpha = 0.85f),
            )
        }
    }
}

/** Tap plays; long-press, or the ⋯ button on wide layouts, opens the track menu. */
@Composable
fun TrackRow(
    state: AppState,
    track: Track,
    isCurrent: Boolean,
    menuExtras: List<MenuItem> = emptyList(),
    onClick: () -> Unit,
) {
    val t = Theme.colors
    val downloaded by state.downloaded.collectAsState()
    val downloadProgress by state.downloads.collectAsState()
    val downloadError by state.downloadErrors.collectAsState()
    val waiting by state.queued.collectAsState()
    val id = track.remoteId
    val isDownloaded = id != null && id in downloaded
    val progress = id?.let { downloadProgress[it] }
    // Waiting counts only when there is no progress entry, so an active download always wins over
    // the queued marker even if the id is still in the queue set.
    val isWaiting = id != null && progress == null && id in waiting
    val error = id?.let { downloadError[it] }
    val dialogs = LocalDialogs.current
    val menus = LocalMenus.current
    val haptics = LocalHapticFeedback.current
    val wide = LocalWide.current
    val rowAnchor = remember { AnchorTracker() }
    // Both the long-press and the ⋯ button go through this, passing downloading as true for active
    // or queued downloads so the menu offers Cancel rather than Download.
    val showMenu = { at: Rect ->
        menus.showTrackMenu(at, state, dialogs, track, isDownloaded, progress != null || isWaiting, onClick, menuExtras)
    }
    // The haptic tick fires before the menu opens, and the menu is anchored at the point rowAnchor
    // reports rather than at the row's bounds.
    val longPress = {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        showMenu(rowAnchor.pressPoint())
    }
    // The end padding shrinks on wide layouts because the ⋯ button already adds its own 34 dp slot
    // at the end.
    Row(
        Modifier
            .fillMaxWidth()
            .menuAnchor(rowAnchor, showMenu)
            .combinedClickable(onClick = onClick, onLongClick = longPress)
            .padding(start = 16.dp, top = 6.dp, end = if (wide) 4.dp else 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(state, track, Modifier.size(50.dp), Shapes.artworkSmall)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (isCurrent) accent else t.text,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                SourceBadge(track, isDownloaded)
                Text(
                    if (error != null) "Download failed: $error" else track.artist,
                    color = if (error != null) accent else t.secondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // Trailing slot: spinner with a stop glyph while downloading, a queued
        // marker, the download button, or the duration.
        if (progress != null) {
            // Tapping the spinner cancels the download; the indicator and the stop glyph below are
            // both centered in the RowIcon box, so the glyph sits inside the ring.
            RowIcon({ state.cancelDownload(track) }) {
                // A determinate ring is drawn only when the total is known and positive, which
                // keeps fraction from being based on a zero total.
                if (progress.total > 0) {
                    CircularProgressIndicator(
                        progress = { progress.fraction },
                        modifier = Modifier.size(20.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                        trackColor = t.separator,
                    )
                } else {
                    // Total size is unknown yet; keep an indeterminate spinner.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                }
                Icon(Icons.Stop, "Cancel download", Modifier.size(8.dp), accent)
            }
        } else if (isWaiting) {
            // Queued for download; a tap cancels it.
            RowIcon({ state.cancelDownload(track) }) {
                Icon(Icons.Queued, "Waiting to download (tap to cancel)", Modifier.size(18.dp), t.secondary)
            }
        } else if (track.source == TrackSource.Remote && !isDownloaded) {
            // Only remote tracks that are not downloaded get this button; local or downloaded
            // tracks fall through to the duration.
            RowIcon({ state.download(track) }) {
                Icon(Icons.cloudDownload, "Download", Modifier.size(18.dp), Theme.colors.secondary)
            }
        } else {
            // The duration is the fallback for the trailing slot, shown only when no progress,
            // queue or download state applies.
            Text(
                formatDuration(track.durationMs),
                Modifier.padding(horizontal = 4.dp),
                color = t.secondary,
                fontSize = 13.sp,
            )
        }
        if (wide) {
            // Because this is remembered inside the wide branch, the tracker is dropped when the
            // layout becomes narrow and recreated when it becomes wide again.
            val moreAnchor = remember { AnchorTracker() }
            RowIcon({ showMenu(moreAnchor.bounds()) }, Modifier.menuAnchor(moreAnchor)) {
                Icon(Icons.more, "More", Modifier.size(18.dp), t.secondary)
            }
        }
    }
}

/**
 * Fixed 34 dp tap target; clip comes before clickable so the press indication follows the pill
 * shape.
 */
@Composable
fun RowIcon(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(
        modifier
            .size(34.dp)
            .clip(Shapes.pill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Items of a track's context menu, shared by the ⋯ button and the
 * long-press menu.
 */
fun trackMenuItems(
    state: AppState,
    dialogs: Dialogs,
    track: Track,
    isDownloaded: Boolean,
    downloading: Boolean,
    onPlay: (() -> Unit)?,
    extra: List<MenuItem> = emptyList(),
): List<MenuItem> = buildList {
    // Play is left out when onPlay is null; the items are added in the order shown in the menu.
    if (onPlay != null) add(MenuItem("Play", Icons.play, onClick = onPlay))
    add(MenuItem("Play Next", Icons.next) { state.player.playNext(track) })
    add(MenuItem("Add to Queue", Icons.queue) { state.player.addToQueue(track) })
    // Only tracks with a backing audio file can join a playlist.
    if (track.remoteId?.let(state::audio) != null) {
        add(MenuItem("Add to Playlist…", Icons.Playlist) { state.addToPlaylist(listOf(track)) })
    }
    // Caller-supplied items go after the playlist entry and before editing and download actions.
    addAll(extra)
    // Editing info also needs a backing audio file.
    if (track.remoteId?.let(state::audio) != null) {
        add(MenuItem("Edit Info", Icons.musicNote) { state.editTrack(track) })
    }
    // Download appears only for remote tracks that are neither downloaded nor in progress or
    // queued, so at most one of Download, Cancel Download and Remove Download applies when
    // isDownloaded and downloading are not both true.
    if (track.isRemote && !isDownloaded && !downloading) {
        add(MenuItem("Download", Icons.cloudDownload) { state.download(track) })
    }
    if (downloading) {
        add(MenuItem("Cancel Download", Icons.Stop) { state.cancelDownload(track) })
    }
    // Removing the download is marked destructive.
    if (isDownloaded) {
        add(MenuItem("Remove Download", Icons.Delete, destructive = true) { state.deleteDownload(track) })
    }
    // Deleting from the library is offered only for tracks with a backing
    // audio file.
    if (track.remoteId?.let(state::audio) != null) {
        add(
            MenuItem("Delete from Library", Icons.Delete, destructive = true) {
                dialogs.confirmDeleteFromLibrary(state, track)
            },
        )
    }
}

/** Shows the shared track menu at [anchor]. */
fun Menus.showTrackMenu(
    anchor: Rect,
    state: AppState,
    dialogs: Dialogs,
    track: Track,
    isDownloaded: Boolean,
    downloading: Boolean,
    onPlay: (() -> Unit)?,
    extra: List<MenuItem> = emptyList(),
) = show(MenuSpec(
    anchor = anchor,
    items = trackMenuItems(state, dialogs, track, isDownloaded, downloading, onPlay, extra),
    title = track.title,
    subtitle = listOf(track.artist, track.album, track.year.takeIf { it > 0 }?.toString().orEmpty())
        .filter { it.isNotBlank() }
        .joinToString(" · ") + if (track.edited) "\nEdited by you" else "",
))

/** Asks before deleting [track] from the library; a failure is shown in a dialog. */
fun Dialogs.confirmDeleteFromLibrary(state: AppState, track: Track) = show(DialogSpec(
    title = "Delete from Library?",
    message = "\"${track.title}\" will be removed from your library. Its message " +
        "stays in your Telegram chat. Send it to the bot again to bring it back.",
    actions = listOf(
        DialogAction("Cancel"),
        DialogAction("Delete", true) {
            // Runs only when Delete is chosen; if deleteFromLibrary reports a failure message, a
            // second dialog is shown through the same Dialogs with that text and a single OK.
            state.deleteFromLibrary(track) { msg ->
                show(DialogSpec("Couldn't Delete", msg, listOf(DialogAction("OK", true))))
            }
        },
    ),
))

/**
 * Emits an icon and a spacer straight into the caller's layout with no container, so both become
 * children of the enclosing Row.
 */
@Composable
fun SourceBadge(track: Track, downloaded: Boolean) {
    val t = Theme.colors
    // The local source is checked first, so a local track shows the phone icon regardless of the
    // downloaded flag.
    val icon = when {
        track.source == TrackSource.Local -> Icons.Phone
        downloaded -> Icons.downloaded
        else -> Icons.Cloud
    }
    Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = t.secondary)
    Spacer(Modifier.width(4.dp))
}

/**
 * Screen-level heading with an optional trailing slot for actions.
 */
@Composable
fun LargeTitle(
    text: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title take the remaining width, pushing trailing content to the end
        // of the row.
        Text(
            text,
            Modifier.weight(1f),
            color = Theme.colors.text,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        trailing()
    }
}

/**
 * Toggle chip whose look depends on selected.
 */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = Theme.colors
    // Selected chips get the accent container with white text. Unselected ones pass no container
    // color, so the buttonSurface fallback applies.
    LiquidButton(
        onClick = onClick,
        containerColor = if (selected) accent else Color.Unspecified,
        fallbackColor = if (selected) Color.Unspecified else t.buttonSurface,
        minHeight = 36.dp,
        contentPadding = PaddingValues(horizontal = 14.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else t.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun PillButton(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val t = Theme.colors
    LiquidButton(onClick, modifier, fallbackColor = t.buttonSurface) {
        Icon(icon, null, Modifier.size(20.dp), accent)
        Text(label, color = accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Full-width glass panel inset 16 dp from the screen edges, with content laid out in a column.
 */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The outer padding is applied before GlassCard, so it insets the glass itself; the inner 16
    // dp pads the content inside it.
    GlassCard(modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/**
 * Section label rendered in upper case above grouped content.
 */
@Composable
fun SectionHeader(text: String) {
    // The 32 dp start padding equals the card's 16 dp outer inset plus its 16 dp inner padding, so
    // the label lines up with card content.
    Text(
        text.uppercase(),
        Modifier.padding(start = 32.dp, top = 24.dp, bottom = 6.dp),
        color = Theme.colors.secondary,
        fontSize = 13.sp,
    )
}

/**
 * Filled accent button with white content and an optional leading icon.
 */
@Composable
fun AccentButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    LiquidButton(
        onClick, modifier,
        enabled = enabled,
        containerColor = accent,
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(20.dp), Color.White)
        // The label is kept on one unwrapped line so the button grows in width rather than
        // breaking the text.
        Text(
            label,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Plain text action tinted with [color], the accent by default. */
@Composable
fun TextAction(label: String, color: Color = accent, onClick: () -> Unit) {
    // No container or fallback color is passed, so the button's appearance comes from
    // LiquidButton's defaults and only the label carries the color.
    LiquidButton(onClick, minHeight = 36.dp, contentPadding = PaddingValues(horizontal = 14.dp)) {
        Text(label, color = color, fontSize = 16.sp)
    }
}
