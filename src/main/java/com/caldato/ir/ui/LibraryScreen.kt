/*
 * Renders the library and search screens as adaptive grids of track rows. Both screens collect
 * track and player state from AppState flows. Each one narrows the track list with a plain helper
 * (filterTracks or searchTracks) and hands the result to TrackItem rows. A tap on a row plays that
 * same narrowed list from the row's index, so the list given to the grid and the list given to
 * playback must be the same. Header-style items use FullLine to span a whole row. RefreshButton
 * starts a remote refresh and a local rescan together and spins while either is running.
 */
package com.caldato.ir.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlatformKind
import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import com.caldato.ir.player.PlayerState
import com.caldato.ir.ui.glass.LiquidIconButton

/**
 * Minimum column width for GridCells.Adaptive: a 1000dp-wide grid fits floor(1000/440) = 2 columns
 * of 500dp each, and anything narrower than 880dp gets one column.
 */
private val TrackColumnWidth = 440.dp

// Span used for header-like grid items that take a whole row.
private val FullLine: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

/**
 * The library tab lays out its grid items in this order: access banner, sign-in card, remote
 * error, play/shuffle row with song count, track rows, and finally the empty state.
 */
@Composable
fun LibraryScreen(state: AppState, bottomPadding: Dp, onOpenAccount: () -> Unit) {
    val c = Theme.colors
    val tracks by state.tracks.collectAsState()
    val downloaded by state.downloaded.collectAsState()
    val player by state.player.state.collectAsState()
    val remoteLoading by state.remoteLoading.collectAsState()
    val localScanning by state.localScanning.collectAsState()
    val remoteError by state.remoteError.collectAsState()
    val user by state.user.collectAsState()

    // The filter is local UI state, so it starts at All whenever this composable enters
    // composition.
    var filter by remember { mutableStateOf(LibraryFilter.All) }
    // The Device chip is offered only when a local service exists, so without one the filter can
    // never be set to Device from the chips.
    val hasLocal = state.services.local != null
    // Keyed remember: the list is refiltered only when tracks, the downloaded map or the filter
    // changes, not on every player update.
    val shown = remember(tracks, downloaded, filter) { filterTracks(tracks, downloaded, filter) }

    GlassHeaderScaffold(
        header = {
            HeaderTitle("Library") { RefreshButton(state) }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LibraryFilter.entries
                    .filter { hasLocal || it != LibraryFilter.Device }
                    .forEach { f ->
                        Chip(f.label, filter == f) { filter = f }
                    }
            }
        },
    ) { headerHeight ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(TrackColumnWidth),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = headerHeight, bottom = bottomPadding),
        ) {
            // The banner is emitted as the first full-width item in every state of this screen.
            item(span = FullLine) { LocalAccessBanner(state) }

            // The sign-in card shows only while user is null; track rows for whatever shown holds
            // still follow it.
            if (user == null) {
                item(span = FullLine) {
                    Card(modifier = Modifier.padding(top = 12.dp)) {
                        Text("Your Telegram music", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Sign in with Telegram to see every song you've sent to the Caldato bot. Songs are only downloaded when you play or download them.",
                            color = c.secondary, fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(12.dp))
                        AccentButton("Sign in with Telegram", icon = Icons.telegram, onClick = onOpenAccount)
                    }
                }
            }
            // The error line appears whenever remoteError is non-null, whichever filter is
            // selected.
            remoteError?.let { error ->
                item(span = FullLine) {
                    Text(error, color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
                }
            }

            // The controls and count appear only when something can be played;
            // shown.indices.random() would throw NoSuchElementException on an empty range.
            if (shown.isNotEmpty()) {
                item(span = FullLine) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val wide = LocalWide.current
                        // On wide layouts each pill is a fixed 200dp; otherwise both pills take
                        // equal weight and split the width the download button leaves over.
                        val grow = if (wide) Modifier.width(200.dp) else Modifier.weight(1f)
                        PillButton("Play", Icons.play, grow) {
                            // Play turns shuffle off (toggling only if it is on) and starts at
                            // index 0, so playback follows the order on screen.
                            if (player.shuffle) state.player.toggleShuffle()
                            state.play(shown, 0)
                        }
                        PillButton("Shuffle", Icons.shuffle, grow) {
                            // Shuffle makes sure shuffle is on, then starts at a random index;
                            // with 5 songs that index is between 0 and 4.
                            if (!player.shuffle) state.player.toggleShuffle()
                            state.play(shown, shown.indices.random())
                        }
                        DownloadAllButton(state, shown, "your library")
                    }
                }
                item(span = FullLine) {
                    Text(
                        "${shown.size} songs", color = c.secondary, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 20.dp, bottom = 4.dp),
                    )
                }
            }
            // track.key keeps rows stable when the list changes; keys must be unique within shown,
            // or the lazy grid throws on the duplicate.
            itemsIndexed(shown, key = { _, track -> track.key }) { index, track ->
                TrackItem(index, track, state, shown, c, player)
            }
            // The empty state waits until no remote load or local scan is running, so it does not
            // flash during a refresh; while loading with nothing to show, the grid has no track
            // rows.
            if (shown.isEmpty() && !remoteLoading && !localScanning) {
                item(span = FullLine) { EmptyLibrary(filter, state) }
            }
        }
    }
}

/**
 * Keeps the input order. Downloaded needs a non-null remoteId that is also a key of downloaded,
 * and the map's values are ignored: a track with remoteId 7 is listed only if the map has key 7.
 */
internal fun filterTracks(tracks: List<Track>, downloaded: Map<Long, *>, filter: LibraryFilter): List<Track> =
    tracks.filter { track ->
        when (filter) {
            LibraryFilter.All -> true
            LibraryFilter.Device -> track.source == TrackSource.Local
            LibraryFilter.Downloaded -> track.remoteId != null && downloaded.containsKey(track.remoteId)
            LibraryFilter.Cloud -> track.source == TrackSource.Remote
        }
    }

/**
 * The query is trimmed and matched case-insensitively as a substring of title, artist, album or
 * file name, so " rock " matches "Rock"; a blank query returns no tracks rather than all of them.
 */
internal fun searchTracks(tracks: List<Track>, query: String): List<Track> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    return tracks.filter {
        it.title.contains(q, true) || it.artist.contains(q, true) ||
            it.album.contains(q, true) || it.fileName.contains(q, true)
    }
}

@Composable
fun RefreshButton(state: AppState, size: Dp = 44.dp) {
    val remote by state.remoteLoading.collectAsState()
    val local by state.localScanning.collectAsState()
    // The icon spins while either the remote load or the local scan is in progress.
    val busy = remote || local
    // The transition runs all the time; its angle is applied only while busy, so the icon snaps
    // back to 0 degrees when work finishes.
    val transition = rememberInfiniteTransition()
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(900, easing = LinearEasing), repeatMode = RepeatMode.Restart),
    )
    LiquidIconButton(
        onClick = { state.refreshRemote(); state.rescanLocal() },
        size = size, background = Theme.colors.buttonSurface,
    ) {
        Icon(
            Icons.refresh, "Refresh",
            Modifier.size(size * 0.55f).rotate(if (busy) spin else 0f),
            tint = accent,
        )
    }
}

@Composable
internal fun EmptyLibrary(filter: LibraryFilter, state: AppState) {
    val c = Theme.colors
    // All mentions adding music to the device only when a local service exists; the Device text
    // points to Music Folders only on desktop.
    val msg = when (filter) {
        LibraryFilter.All -> "Your library is empty. Send music to the Caldato bot on Telegram" +
            if (state.services.local != null) " or add music to this device." else "."
        LibraryFilter.Device ->
            if (state.services.kind == PlatformKind.Desktop) "No music found in your music folders. Add a folder in Account → Music Folders."
            else "No music found on this device."
        LibraryFilter.Downloaded -> "Songs you download from your Telegram library appear here and play offline."
        LibraryFilter.Cloud -> "Send music to the Caldato bot on Telegram and it shows up here."
    }
    Column(
        Modifier.fillMaxWidth().padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.musicNote, null, Modifier.size(56.dp), tint = c.secondary)
        Spacer(Modifier.height(12.dp))
        Text(msg, color = c.secondary, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun SearchScreen(state: AppState, bottomPadding: Dp) {
    val c = Theme.colors
    val tracks by state.tracks.collectAsState()
    val player by state.player.state.collectAsState()
    var query by remember { mutableStateOf("") }
    val results = remember(tracks, query) { searchTracks(tracks, query) }

    GlassHeaderScaffold(
        header = {
            HeaderTitle("Search")
            SearchField(query, { query = it })
        },
    ) { headerHeight ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(TrackColumnWidth),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = headerHeight, bottom = bottomPadding),
        ) {
            // The no-results note needs a non-blank query; a blank query shows an empty grid
            // because searchTracks returns nothing, and the note quotes the query untrimmed.
            if (query.isNotBlank() && results.isEmpty()) {
                item(span = FullLine) {
                    Text(
                        "No results for \"$query\"",
                        color = c.secondary,
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Rows play results, the same list they are drawn from, so tapping a result starts the
            // queue at that search hit.
            itemsIndexed(results, key = { _, track -> track.key }) { index, track ->
                TrackItem(index, track, state, results, c, player)
            }
        }
    }
}

/**
 * Item content for the library and search grids: a track row that starts playback of [shown] at
 * its index, followed by an inset divider.
 */
@Composable
internal fun TrackItem(index: Int, track: Track, state: AppState, shown: List<Track>, c: Palette, player: PlayerState) {
    // Reading player here ties this item to player changes, so the highlight follows the current
    // track.
    val current = player.current
    // Keys are compared rather than instances, so the highlight holds even when the Track objects
    // differ; a null current highlights no row.
    val isCurrent = current?.key == track.key
    Column {
        // The click plays shown from the same index; the grid must list shown in the same order
        // or a tap starts a different track.
        TrackRow(state, track, isCurrent) {
            state.play(
                shown, index
            )
        }
        val dividerModifier = Modifier.padding(start = 78.dp)
        HorizontalDivider(modifier = dividerModifier, thickness = 0.5.dp, color = c.separator)
    }
}

/**
 * modifier styles the decoration row and defaults to a 640dp maximum width, while fieldModifier
 * goes on the BasicTextField itself; value is controlled, so the caller must store what onChange
 * reports.
 */
@Composable
internal fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp),
    fieldModifier: Modifier = Modifier,
) {
    val c = Theme.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = fieldModifier,
        textStyle = TextStyle(color = c.text, fontSize = 17.sp),
        singleLine = true,
        cursorBrush = SolidColor(accent),
        decorationBox = { inner ->
            Row(
                modifier = modifier
                    .clip(Shapes.field)
                    .background(c.text.copy(0.07f))
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.search, null, Modifier.size(20.dp), tint = c.secondary)
                Spacer(Modifier.width(8.dp))
                Box(Modifier.weight(1f)) {
                    // The placeholder and the inner text field share one Box; the placeholder is
                    // drawn only while value is empty, so typing hides it.
                    if (value.isEmpty()) Text("Songs, artists", color = c.secondary, fontSize = 17.sp, softWrap = false, maxLines = 1)
                    inner()
                }
                // The clear icon appears only when there is text and reports "" through onChange;
                // the field empties only once the caller updates value.
                if (value.isNotEmpty()) {
                    Icon(
                        Icons.close, "Clear", Modifier.size(18.dp).clickable { onChange("") },
                        tint = c.secondary,
                    )
                }
            }
        },
    )
}
