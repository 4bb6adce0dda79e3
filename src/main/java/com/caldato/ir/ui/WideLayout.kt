/*
 * Desktop-width layout: a sidebar, a main page area, an optional queue panel, and a player bar
 * floating over all of them. A local search query decides what the main area shows. Any non-blank
 * query replaces the chosen tab's page with SongTable, which filters state.tracks with
 * searchTracks and sorts by a TableSort kept in the table. Each table row reads the download flows
 * to decide on its download button and menu, and gives a SongTablePlayAction to both its click and
 * its menu. PlayerBar reads the player state flow, sends transport and seek calls to state.player,
 * and flips queueOpen, which also shows or hides the queue panel here.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import com.caldato.ir.data.formatDate
import com.caldato.ir.data.formatDuration
import com.caldato.ir.ui.glass.AnchorTracker
import com.caldato.ir.ui.glass.LiquidIconButton
import com.caldato.ir.ui.glass.LiquidSlider
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.menuAnchor

/**
 * One top-level lambda draws the 20.dp accent cloud icon for the table rows' download button.
 */
private val wideLayoutDownloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.cloudDownload,
        contentDescription = "Download",
        modifier = Modifier.size(20.dp),
        tint = accent
    )
}

/** Height the pages leave free at their bottom for the floating player bar. */
internal val PlayerBarSpace = 100.dp

/**
 * Layout for windows at least [WideBreakpoint] wide: a sidebar of the tabs with the search box,
 * the page beside it (while the box holds a query, the song table of its matches), the queue
 * panel when it is open, and a player bar floating at the bottom. Clicking outside the search
 * box takes its focus.
 */
@Composable
fun WideLayout(state: AppState, onOpenNowPlaying: () -> Unit) {
    // The query is held here rather than inside SearchField, so the sidebar selection and the main
    // area both react to it.
    var tab by remember { mutableStateOf(Tab.Library) }
    var query by remember { mutableStateOf("") }
    val queueOpen by state.queueOpen.collectAsState()
    // searchBox receives the field's coordinates at the SearchField call, and rootCoords receives
    // the root box's coordinates. Both go to awaitOutsideTap together with the focus manager.
    val searchBox = remember { AnchorTracker() }
    val rootCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val focusManager = LocalFocusManager.current
    // pointerInput is keyed on Unit, so the handler is installed only once. It still sees later
    // positions because it reads them through the searchBox and rootCoords holders.
    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { rootCoords.value = it }
            .pointerInput(Unit) { awaitPointerEventScope { awaitOutsideTap(searchBox, focusManager, rootCoords) } },
    ) {
        Row(Modifier.fillMaxSize()) {
            // The sidebar has a fixed 240.dp width. The main area takes whatever width remains
            // after the sidebar and the queue panel.
            Column(Modifier.width(240.dp).fillMaxHeight().padding(top = 12.dp)) {
                SearchField(
                    query,
                    { query = it },
                    fieldModifier = Modifier.onGloballyPositioned { searchBox.coordinates = it },
                )
                Spacer(Modifier.height(8.dp))
                // Choosing a page clears the query, so the page shows instead of the table.
                Tab.entries.forEach { t -> SidebarItem(t, t == tab && query.isBlank()) { tab = t; query = "" } }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The query check comes first, so any non-blank query overrides every tab. Each
                // page gets PlayerBarSpace so its content can end above the floating bar. The
                // Library and Browse callbacks switch to the Account tab.
                when {
                    query.isNotBlank() -> SongTable(state, query)
                    tab == Tab.Library -> LibraryScreen(state, PlayerBarSpace) { tab = Tab.Account }
                    tab == Tab.Search -> SearchScreen(state, PlayerBarSpace)
                    tab == Tab.Browse -> BrowseNavigator(state, BrowseRoute.Home, BrowseInsets(0.dp, PlayerBarSpace, false)) { tab = Tab.Account }
                    else -> AccountScreen(state, PlayerBarSpace)
                }
            }
            // The 360.dp queue panel is padded at the bottom by PlayerBarSpace, so it ends above
            // the bar.
            if (queueOpen) QueuePanel(state, Modifier.width(360.dp).fillMaxHeight().padding(bottom = PlayerBarSpace))
        }
        // The bar comes after the Row inside the Box, so it is drawn over the pages, pinned to the
        // bottom centre.
        PlayerBar(state, onOpenNowPlaying, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * A sidebar row. The selected row gets an 8% text-colour fill and an accent icon and label.
 */
@Composable
private fun SidebarItem(tab: Tab, selected: Boolean, onClick: () -> Unit) {
    val c = Theme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp).clip(Shapes.field)
            .background(if (selected) c.text.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(tab.icon, null, Modifier.size(22.dp), tint = if (selected) accent else c.secondary)
        Spacer(Modifier.width(12.dp))
        Text(tab.label, color = if (selected) accent else c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Relative widths of the table's columns after the number column. */
private fun SortColumn.weight(): Float = when (this) {
    // The weights add up to 9 (3+2+2+1.2+0.8). For example, Title gets 3/9 of the width left after
    // the fixed-width columns.
    SortColumn.Title -> 3f
    SortColumn.Artist, SortColumn.Album -> 2f
    SortColumn.Added -> 1.2f
    SortColumn.Time -> 0.8f
}

/** The songs that match [query] as a table, sorted by the column chosen in its header. */
@Composable
private fun SongTable(state: AppState, query: String) {
    val c = Theme.colors
    val all by state.tracks.collectAsState()
    // Kept as a State object and read through player.value inside each item, so playback changes
    // are read by the items rather than at the top of this function.
    val player = state.player.state.collectAsState()
    var sort by remember { mutableStateOf(TableSort()) }
    // The list is filtered first and then sorted. It is recomputed only when the tracks, the query
    // or the sort change.
    val items = remember(all, query, sort) { searchTracks(all, query).sortedWith(sort.comparator) }
    Column(Modifier.fillMaxSize()) {
        LargeTitle(Tab.Search.label)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            // The 40.dp "#" header matches the 40.dp number box in each row.
            Text("#", Modifier.width(40.dp), color = c.secondary, fontSize = 13.sp)
            SortColumn.entries.forEach { col ->
                val arrow = if (sort.column != col) "" else if (sort.descending) " ↓" else " ↑"
                Text(
                    col.label + arrow,
                    Modifier.weight(col.weight()).clickable { sort = sort.clicked(col) },
                    color = if (sort.column == col) accent else c.secondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Reserves width at the end of the header for the rows' trailing buttons, so the
            // header columns line up with the rows.
            Spacer(Modifier.width(68.dp))
        }
        HorizontalDivider(color = c.separator, thickness = 0.5.dp)
        // The bottom content padding lets the last row scroll clear of the floating player bar.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = PlayerBarSpace)) {
            // The key and content type are built from items. The key lambda ignores its first
            // argument and returns the track's own key.
            items(
                items.size,
                key = SongTableItemKey({ _, t -> t.key }, items),
                contentType = SongTableContentType(items),
            ) { index ->
                val t = items[index]
                val current = player.value.current
                // The current track is matched by key, not by index, so the highlight follows the
                // track after a re-sort.
                val isCurrent = current?.key == t.key
                val playing = player.value.isPlaying
                // Keyed on state, items and index so the action is rebuilt only when what it plays
                // changes.
                val onPlay = remember(state, items, index) { SongTablePlayAction(state, items, index) }
                SongTableRow(state, t, index, isCurrent, playing, onPlay)
            }
        }
    }
}

/** One table row: click plays, right-click or the ⋯ button opens the track menu. */
@Composable
private fun SongTableRow(state: AppState, track: Track, index: Int, isCurrent: Boolean, playing: Boolean, onPlay: () -> Unit) {
    // One table row. The play action is built by the caller, and the row passes it unchanged to
    // its click and to its menu.
    val c = Theme.colors
    val downloaded by state.downloaded.collectAsState()
    val downloads by state.downloads.collectAsState()
    val queued by state.queued.collectAsState()
    val id = track.remoteId
    // A track with no remoteId always counts as neither downloaded nor downloading.
    val isDownloaded = id != null && id in downloaded
    // Downloading covers a track that is actively transferring as well as one waiting in the
    // queue.
    val downloading = id != null && (id in downloads || id in queued)
    val menus = LocalMenus.current
    val dialogs = LocalDialogs.current
    val anchor = remember { AnchorTracker() }
    val moreAnchor = remember { AnchorTracker() }
    // showMenu takes a rectangle to open at. The row's right-click anchor and the ⋯ button each
    // supply their own rectangle. onPlay is passed along so the menu can start playback the same
    // way a click does.
    val showMenu = { at: Rect -> menus.showTrackMenu(at, state, dialogs, track, isDownloaded, downloading, onPlay) }
    val tint = if (isCurrent) accent else c.text
    Row(
        Modifier.fillMaxWidth().menuAnchor(anchor, showMenu).combinedClickable(onClick = onPlay)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(40.dp)) {
            // The current track shows a play or pause icon in place of its number. Other rows show
            // index + 1, so numbering starts at 1.
            if (isCurrent) Icon(if (playing) Icons.pause else Icons.play, null, Modifier.size(16.dp), tint = accent)
            else Text("${index + 1}", color = c.secondary, fontSize = 13.sp)
        }
        // The artwork and title share the Title weight. The inner cell's 1f weight fills whatever
        // the artwork and spacer leave.
        Row(Modifier.weight(SortColumn.Title.weight()), verticalAlignment = Alignment.CenterVertically) {
            Artwork(state, track, Modifier.size(32.dp), Shapes.artworkSmall)
            Spacer(Modifier.width(10.dp))
            TableCell(track.title, 1f, tint)
        }
        TableCell(track.artist, SortColumn.Artist.weight(), c.secondary)
        TableCell(track.album, SortColumn.Album.weight(), c.secondary)
        // An addedAt of zero or less leaves the cell empty instead of formatting a date.
        TableCell(if (track.addedAt > 0) formatDate(track.addedAt) else "", SortColumn.Added.weight(), c.secondary)
        TableCell(formatDuration(track.durationMs), SortColumn.Time.weight(), c.secondary)
        // The fixed 34.dp box keeps the columns aligned whether or not the icon is drawn. The icon
        // appears only for remote tracks that are neither downloaded nor in progress.
        Box(Modifier.width(34.dp)) {
            if (track.source == TrackSource.Remote && !isDownloaded && !downloading) {
                RowIcon({ state.download(track) }) { wideLayoutDownloadIcon() }
            }
        }
        // moreAnchor tracks this button's position, so the menu opens at the button rather than at
        // the row.
        RowIcon({ showMenu(moreAnchor.bounds()) }, Modifier.menuAnchor(moreAnchor)) {
            Icon(Icons.more, "More", Modifier.size(18.dp), c.secondary)
        }
    }
}

/**
 * Declared on RowScope so it can use weight. The text is one line, ellipsized, with an 8.dp gap
 * after it.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.TableCell(text: String, weight: Float, color: Color) {
    Text(
        text, Modifier.weight(weight).padding(end = 8.dp), color = color, fontSize = 14.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** Floating bar: the song (a click opens Now Playing), transport, seek, volume and the queue. */
@Composable
private fun PlayerBar(state: AppState, onOpenNowPlaying: () -> Unit, modifier: Modifier) {
    val c = Theme.colors
    // The bar's glass effect samples whatever backdrop LocalBackdrop supplies at this point in the
    // composition.
    val backdrop = LocalBackdrop.current
    val player by state.player.state.collectAsState()
    val queueOpen by state.queueOpen.collectAsState()
    val track = player.current
    // Local scrub value while dragging; seeks once on release.
    var scrub by remember { mutableStateOf<Float?>(null) }
    // Floored at 1 so the division below never divides by zero. For example, durationMs 0 with
    // positionMs 5000 gives 5000 / 1, which is clamped to 1f.
    val dur = player.durationMs.coerceAtLeast(1L)
    // A fraction between 0 and 1 for the slider. For example, 30000 ms of 120000 ms gives 0.25.
    val position = (player.positionMs.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
    Row(
        modifier.fillMaxWidth().padding(12.dp).height(76.dp)
            .liquidGlass(backdrop, c.glassTint, shape = Shapes.card, blurRadius = 3.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The song area opens Now Playing only when a track is loaded.
        Row(
            Modifier.weight(1f).clip(Shapes.field).clickable(enabled = track != null, onClick = onOpenNowPlaying),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Artwork(state, track, Modifier.size(52.dp), Shapes.artworkSmall)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(track?.title ?: "Not Playing", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A player error takes the place of the artist line and is drawn in the accent
                // colour.
                Text(player.error ?: track?.artist.orEmpty(), color = if (player.error != null) accent else c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The three sections split the width 1 : 1.4 : 1, giving the transport controls the widest
        // share.
        Column(Modifier.weight(1.4f), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LiquidIconButton(onClick = { state.player.previous() }, size = 38.dp) {
                    Icon(Icons.previous, "Previous", Modifier.size(22.dp), tint = c.text)
                }
                LiquidIconButton(onClick = { state.player.toggle() }, size = 44.dp, tint = accent) {
                    // The pause icon also shows while the player is preparing, not only while it
                    // is playing.
                    Icon(if (player.isPlaying || player.preparing) Icons.pause else Icons.play, "Play/Pause", Modifier.size(26.dp), tint = Color.White)
                }
                LiquidIconButton(onClick = { state.player.next() }, size = 38.dp) {
                    Icon(Icons.next, "Next", Modifier.size(22.dp), tint = c.text)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // While dragging, the time follows the scrub value. For example, scrub 0.5 on a
                // 200000 ms track shows 100000 ms.
                val shown = scrub?.let { (it * dur).toLong() } ?: player.positionMs
                Text(formatDuration(shown), color = c.secondary, fontSize = 11.sp)
                // The value prefers scrub over the playback position. Drag updates touch only
                // scrub. On release the player seeks once, then scrub is cleared so the slider
                // follows playback again.
                LiquidSlider(
                    value = { scrub ?: position },
                    onValueChange = { scrub = it },
                    modifier = Modifier.weight(1f).height(20.dp).padding(horizontal = 8.dp),
                    onValueChangeFinished = { f -> state.player.seekTo((f * dur).toLong()); scrub = null },
                    enabled = track != null && !player.preparing,
                )
                Text(formatDuration(player.durationMs), color = c.secondary, fontSize = 11.sp)
            }
        }
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            VolumeButton(state)
            Spacer(Modifier.width(8.dp))
            // Flips the shared queueOpen flow, which also decides whether WideLayout shows the
            // queue panel. The button gets the accent tint while the queue is open.
            LiquidIconButton(onClick = { state.queueOpen.value = !queueOpen }, size = 38.dp, tint = if (queueOpen) accent else Color.Unspecified) {
                Icon(Icons.queue, "Playing next", Modifier.size(20.dp), tint = if (queueOpen) Color.White else c.secondary)
            }
        }
    }
}
