/*
 * Builds the Browse pages as lazy grids under a glass header. Each page fetches its data with load
 * and, until the data arrives, shows a spinner or the failure through status. Full-width content
 * goes in through line or a full-line span, while album and artist tiles share adaptive cells, and
 * track lists use trackItems with keys built from a prefix and the track key. HomePage fetches its
 * five sources in parallel, and only while a user is signed in. Pages move on by pushing routes
 * onto the Nav they are given, so going back is left to whoever owns that Nav.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldato.ir.data.AppState
import com.caldato.ir.data.Track
import com.caldato.ir.data.albumsLabel
import com.caldato.ir.data.coverTrack
import com.caldato.ir.data.formatBytes
import com.caldato.ir.data.missingLabel
import com.caldato.ir.data.songs
import com.caldato.ir.data.tracksFor
import com.caldato.ir.player.PlayerState
import com.caldato.ir.proto.Album
import com.caldato.ir.proto.Artist

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Width and artwork size of album and artist tiles; grid cells are 16.dp wider than this.
 */
private val TileWidth = 150.dp

// Span for header-like grid items and track rows, which take a whole line.
internal val FullSpan: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

/** Runs [block] once per set of keys; null while it runs, then its result or its failure. */
@Composable
internal fun <T> load(vararg keys: Any?, block: suspend () -> T): Result<T>? =
    produceState<Result<T>?>(null, *keys) { value = runCatching { block() } }.value

/** A Browse page: a glass header with the title (and a back chevron where [Nav.back] is set) over a grid. */
@Composable
internal fun BrowsePage(
    title: String,
    nav: Nav,
    insets: BrowseInsets,
    trailing: @Composable RowScope.() -> Unit = {},
    content: LazyGridScope.() -> Unit,
) {
    // The header gets nav.back, which is null on the root page, so the chevron only appears on
    // deeper pages.
    GlassHeaderScaffold(
        header = { HeaderTitle(title, nav.back, trailing) },
        // Without statusBar the header leaves out the status-bar inset.
        modifier = Modifier.padding(top = insets.top)
            .then(if (insets.statusBar) Modifier else Modifier.consumeWindowInsets(WindowInsets.statusBars)),
    ) { headerHeight ->
        LazyVerticalGrid(
            // Cells a little wider than a tile, so tiles side by side keep a gap.
            columns = GridCells.Adaptive(TileWidth + 16.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 8.dp, top = headerHeight, end = 8.dp, bottom = insets.bottom),
            content = content,
        )
    }
}

/**
 * Adds one item that spans the whole line, for headers, notes, carousels and other content that
 * isn't a tile.
 */
internal fun LazyGridScope.line(content: @Composable LazyGridItemScope.() -> Unit) = item(span = FullSpan, content = content)

/** A spinner while [result] loads, or its failure message. */
internal fun LazyGridScope.status(result: Result<*>?) {
    // Null means still loading, so a single spinner line is added; on success nothing is added and
    // the caller adds the data after it.
    if (result == null) {
        line {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(28.dp), color = accent, strokeWidth = 2.5.dp)
            }
        }
    }
    // A failure becomes a note with the exception's message, or a generic line when the message is
    // null.
    result?.exceptionOrNull()?.let { e -> line { Note(e.message ?: "Couldn't load this page.") } }
}

/**
 * Each row spans the line and gets its index and the whole list; prefix lets a page show the same
 * track in several groups without repeating a lazy key.
 */
internal fun LazyGridScope.trackItems(state: AppState, tracks: List<Track>, c: Palette, player: PlayerState, prefix: String = "") =
    itemsIndexed(tracks, key = { _, t -> prefix + t.key }, span = { _, _ -> GridItemSpan(maxLineSpan) }) { index, track ->
        TrackItem(index, track, state, tracks, c, player)
    }

/** Play, Shuffle and Download All for a page's songs. */
@Composable
internal fun PlayRow(state: AppState, tracks: List<Track>, player: PlayerState, what: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On wide layouts the two pills are fixed at 200.dp; otherwise they share the free width
        // equally beside the Download All button.
        val grow = if (LocalWide.current) Modifier.width(200.dp) else Modifier.weight(1f)
        PillButton("Play", Icons.play, grow) {
            // As in the library: Play starts from the first song, so shuffle is switched off first.
            if (player.shuffle) state.player.toggleShuffle()
            state.play(tracks, 0)
        }
        PillButton("Shuffle", Icons.shuffle, grow) {
            // toggleShuffle flips the setting, so it is called only when shuffle is off, judged
            // from this composition's player snapshot.
            if (!player.shuffle) state.player.toggleShuffle()
            // Starts at a random index; each page adds PlayRow only when tracks isn't empty, which
            // random needs.
            state.play(tracks, tracks.indices.random())
        }
        DownloadAllButton(state, tracks, what)
    }
}

@Composable
private fun Subtitle(text: String) {
    Text(text, Modifier.padding(start = 20.dp, end = 20.dp, bottom = 4.dp), color = Theme.colors.secondary, fontSize = 14.sp)
}

/** A row that opens a page: [title] in the accent, [detail] at the end. */
@Composable
private fun LinkRow(title: String, detail: String = "", onClick: () -> Unit) {
    // The title is held to one ellipsised line inside the free width, so a long title never pushes
    // the detail off the row.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = accent, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(detail, color = Theme.colors.secondary, fontSize = 14.sp)
    }
}

@Composable
private fun Carousel(items: List<Any>, key: (Any?) -> Any, content: @Composable LazyItemScope.(Int) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Items are passed by count, so [content] gets an index and looks the item up itself; keys
        // and content types come from BrowseHomeKey and BrowseHomeContentType built over the same
        // list.
        items(items.size, BrowseHomeKey(key, items), BrowseHomeContentType(BrowseHomeNoContentType, items), content)
    }
}

@Composable
internal fun AlbumTile(state: AppState, album: Album, onClick: () -> Unit) {
    val c = Theme.colors
    Column(Modifier.width(TileWidth).clickable(onClick = onClick).padding(bottom = 12.dp)) {
        // The "album:" and "artist:" prefixes keep the two tile kinds from passing the same id
        // string to coverTrack.
        Artwork(state, coverTrack(album.coverAudioId, "album:${album.id}"), Modifier.size(TileWidth))
        Spacer(Modifier.height(6.dp))
        Text(album.title, color = c.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(album.artistName, color = c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun ArtistTile(state: AppState, artist: Artist, onClick: () -> Unit) {
    // Laid out like AlbumTile, but centred, with circular artwork and only a name line.
    Column(
        Modifier.width(TileWidth).clickable(onClick = onClick).padding(bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Artwork(state, coverTrack(artist.coverAudioId, "artist:${artist.id}"), Modifier.size(TileWidth), CircleShape)
        Spacer(Modifier.height(6.dp))
        Text(
            artist.name, color = Theme.colors.text, fontSize = 14.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
        )
    }
}

/**
 * All five requests start at once in one coroutineScope; if one throws, the scope cancels the
 * others and the failure reaches load, which shows it on the page.
 */
private suspend fun loadHome(state: AppState): HomeData = coroutineScope {
    // The duplicates count never fails (see countDuplicateGroups); the others fail the page.
    val overview = async { loadOverview(state) }
    val artists = async { loadArtists(state) }
    val albums = async { loadAlbums(state) }
    val playlists = async { loadSmartPlaylists(state) }
    val duplicates = async { countDuplicateGroups(state) }
    HomeData(overview.await(), artists.await(), albums.await(), playlists.await(), duplicates.await())
}

@Composable
internal fun HomePage(state: AppState, nav: Nav, insets: BrowseInsets, onOpenAccount: () -> Unit) {
    val c = Theme.colors
    val user by state.user.collectAsState()
    // Keyed on the user, so a change of signed-in user fetches again; while signed out nothing
    // loads and home stays null.
    val home = if (user != null) load(user) { loadHome(state) } else null
    BrowsePage("Browse", nav, insets) {
        if (user == null) {
            line {
                Card(modifier = Modifier.padding(top = 12.dp)) {
                    Text("Browse your music", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("Sign in with Telegram to browse your artists, albums and playlists.", color = c.secondary, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    AccentButton("Sign in with Telegram", icon = Icons.telegram, onClick = onOpenAccount)
                }
            }
            // Signed out, the page holds only the sign-in card and never calls status, so no
            // spinner appears.
            return@BrowsePage
        }
        status(home)
        // Nothing below is added until the data has loaded; status has already shown the spinner
        // or the error.
        val d = home?.getOrNull() ?: return@BrowsePage
        val o = d.overview
        // Song count, artist count, album count and total size, joined with middle dots.
        line { Subtitle("${songs(o.trackCount)} · ${o.artistCount} artists · ${albumsLabel(o.albumCount)} · ${formatBytes(o.totalSize)}") }
        if (d.artists.isNotEmpty()) {
            line { SectionHeader("Artists") }
            line {
                // The item is called directly: passed on as a function value, its invoke is not found.
                val item = BrowseHomeArtistItem(d.artists, state, nav)
                // The key lambda casts back to Artist because Carousel takes a List<Any>.
                Carousel(d.artists, { (it as Artist).id }) { i -> item(this, i) }
            }
        }
        if (d.albums.isNotEmpty()) {
            line { SectionHeader("Albums") }
            line {
                val item = BrowseHomeAlbumItem(d.albums, state, nav)
                Carousel(d.albums, { (it as Album).id }) { i -> item(this, i) }
            }
        }
        line { SectionHeader("Library") }
        line { LinkRow("Artists", o.artistCount.toString()) { nav.open(BrowseRoute.Artists) } }
        line { LinkRow("Albums", o.albumCount.toString()) { nav.open(BrowseRoute.Albums) } }
        line { LinkRow("Playlists") { nav.open(BrowseRoute.Playlists) } }
        // The Duplicates link appears only when at least one group was counted.
        if (d.duplicateGroups > 0) {
            line { LinkRow("Duplicates", d.duplicateGroups.toString()) { nav.open(BrowseRoute.Duplicates) } }
        }
        if (d.playlists.isNotEmpty()) line { SectionHeader("Smart Playlists") }
        // Each smart playlist is a full-line row keyed by its string id and opens its
        // PlaylistPage.
        items(d.playlists, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { p ->
            LinkRow(p.title, songs(p.trackCount)) { nav.open(BrowseRoute.PlaylistPage(p.id, p.title)) }
        }
    }
}

@Composable
internal fun ArtistsPage(state: AppState, nav: Nav, insets: BrowseInsets) {
    // Keyed on Unit, so the list loads once each time the page enters composition; the navigator's
    // key on depth and route makes a page pushed again load afresh.
    val artists = load(Unit) { state.api.artists().artists }
    BrowsePage("Artists", nav, insets) {
        status(artists)
        // No span is given, so tiles fill the adaptive cells side by side.
        items(artists?.getOrNull().orEmpty(), key = { it.id }) { a -> ArtistTile(state, a, BrowseHomeArtistAction(nav, a)) }
    }
}

@Composable
internal fun ArtistPage(state: AppState, route: BrowseRoute.ArtistPage, nav: Nav, insets: BrowseInsets) {
    val c = Theme.colors
    val player by state.player.state.collectAsState()
    val page = load(route) { loadArtistPage(state, route) }
    // Before loading finishes, or after a failure, profile is null and files is empty, so only
    // status shows.
    val (profile, files) = page?.getOrNull() ?: (null to emptyList())
    val tracks = remember(files) { state.tracksFor(files) }
    BrowsePage(route.name, nav, insets) {
        status(page)
        if (profile == null) return@BrowsePage
        // The singles part appears only when there are some, so a count of 3 adds " · 3 singles".
        val singles = if (profile.singlesCount > 0) " · ${profile.singlesCount} singles" else ""
        // The song count comes from the tracks tracksFor returned, not from a server total.
        line { Subtitle("${songs(tracks.size.toLong())} · ${albumsLabel(profile.albums.size.toLong())}$singles") }
        if (tracks.isNotEmpty()) line { PlayRow(state, tracks, player, route.name) }
        if (profile.albums.isNotEmpty()) line { SectionHeader("Albums") }
        // Album keys carry an "album:" prefix so they stay apart from the other keys in the grid.
        items(profile.albums, key = { "album:${it.id}" }) { a -> AlbumTile(state, a, BrowseHomeAlbumAction(nav, a)) }
        if (tracks.isNotEmpty()) line { SectionHeader("Songs") }
        trackItems(state, tracks, c, player)
    }
}

@Composable
internal fun AlbumsPage(state: AppState, nav: Nav, insets: BrowseInsets) {
    val albums = load(Unit) { state.api.albums().albums }
    BrowsePage("Albums", nav, insets) {
        status(albums)
        items(albums?.getOrNull().orEmpty(), key = { it.id }) { a -> AlbumTile(state, a, BrowseHomeAlbumAction(nav, a)) }
    }
}

@Composable
internal fun AlbumPage(state: AppState, route: BrowseRoute.AlbumPage, nav: Nav, insets: BrowseInsets) {
    val c = Theme.colors
    val player by state.player.state.collectAsState()
    val profile = load(route) { state.api.album(route.id) }
    val p = profile?.getOrNull()
    // Tracks are rebuilt only when the loaded profile changes; a null profile gives an empty list.
    val tracks = remember(p) { p?.let { state.tracksFor(it.tracks) }.orEmpty() }
    BrowsePage(route.title, nav, insets) {
        status(profile)
        if (p == null) return@BrowsePage
        val a = p.album
        // Example: 9 owned tracks with a trackTotal of 12 reads "9 of 12 songs"; a trackTotal of 0
        // falls back to the plain song count.
        val count = if (p.trackTotal > 0) "${tracks.size} of ${p.trackTotal} songs" else songs(tracks.size.toLong())
        // Artist, year (only when positive) and count, dropping nulls and blank parts before
        // joining them with " · ".
        line { Subtitle(listOfNotNull(a?.artistName, a?.releaseYear?.takeIf { it > 0 }?.toString(), count).filter { it.isNotBlank() }.joinToString(" · ")) }
        if (tracks.isNotEmpty()) line { PlayRow(state, tracks, player, "this album") }
        trackItems(state, tracks, c, player)
        // After the owned tracks come the missing track numbers, summed up by missingLabel.
        if (p.missingTrackNumbers.isNotEmpty()) line { Subtitle("Missing: " + missingLabel(p.missingTrackNumbers)) }
        if (p.otherTracks.isNotEmpty()) line { SectionHeader("Not in Your Library") }
        // These are plain text rows with no keys and no actions; a track number of 0 shows the
        // title alone.
        items(p.otherTracks, span = { GridItemSpan(maxLineSpan) }) { t ->
            Text(
                if (t.trackNumber > 0) "${t.trackNumber}. ${t.title}" else t.title,
                Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = c.secondary, fontSize = 15.sp,
            )
        }
    }
}

@Composable
internal fun PlaylistsPage(state: AppState, nav: Nav, insets: BrowseInsets) {
    val smart = load(Unit) { loadSmartPlaylists(state) }
    // The user's own playlists follow state.playlists and recompose whenever it changes, while the
    // smart list loads once from the server.
    val playlists by state.playlists.collectAsState()
    // New calls state.newPlaylist with an empty track list.
    BrowsePage("Playlists", nav, insets, trailing = { TextAction("New") { state.newPlaylist(emptyList()) } }) {
        // The status covers only the smart list; the Your Playlists section always appears, with a
        // note when it is empty.
        status(smart)
        val sp = smart?.getOrNull().orEmpty()
        if (sp.isNotEmpty()) line { SectionHeader("Smart Playlists") }
        items(sp, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { p ->
            LinkRow(p.title, songs(p.trackCount)) { nav.open(BrowseRoute.PlaylistPage(p.id, p.title)) }
        }
        line { SectionHeader("Your Playlists") }
        if (playlists.isEmpty()) line { Note("No playlists yet. Tap New to make one.") }
        items(playlists, key = { it.id }, span = { GridItemSpan(maxLineSpan) }) { p ->
            UserPlaylistRow(state, p, {}) { nav.open(BrowseRoute.UserPlaylistPage(p.id, p.name)) }
        }
    }
}

@Composable
internal fun PlaylistPage(state: AppState, route: BrowseRoute.PlaylistPage, nav: Nav, insets: BrowseInsets) {
    val c = Theme.colors
    val player by state.player.state.collectAsState()
    val files = load(route) { state.api.smartPlaylist(route.id) }
    val tracks = remember(files) { state.tracksFor(files?.getOrNull().orEmpty()) }
    BrowsePage(route.title, nav, insets) {
        status(files)
        // The empty note waits for a successful load, so it neither flashes while loading nor
        // appears beside an error.
        if (files?.isSuccess == true && tracks.isEmpty()) line { Note("No songs in this playlist yet.") }
        if (tracks.isNotEmpty()) line { PlayRow(state, tracks, player, "this playlist") }
        trackItems(state, tracks, c, player)
    }
}

@Composable
internal fun DuplicatesPage(state: AppState, nav: Nav, insets: BrowseInsets) {
    val c = Theme.colors
    val player by state.player.state.collectAsState()
    // Reloaded when the library changes, so a song deleted through its menu leaves its group.
    val library by state.tracks.collectAsState()
    val groups = load(library) { state.api.duplicates().groups }
    BrowsePage("Duplicates", nav, insets) {
        status(groups)
        val g = groups?.getOrNull().orEmpty()
        if (groups?.isSuccess == true && g.isEmpty()) line { Note("No duplicates in your library.") }
        // Each group is a header with its key followed by its tracks; the group index in the
        // prefix keeps keys unique when one track key appears in more than one group.
        g.forEachIndexed { gi, group ->
            line { SectionHeader(group.key) }
            trackItems(state, state.tracksFor(group.files), c, player, "$gi/")
        }
    }
}
