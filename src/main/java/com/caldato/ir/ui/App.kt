package com.caldato.ir.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlaylistSheet
import com.caldato.ir.data.ThemeMode
import com.caldato.ir.data.Track
import com.caldato.ir.player.PlayerState
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LiquidBottomTab
import com.caldato.ir.ui.glass.LiquidBottomTabs
import com.caldato.ir.ui.glass.LiquidDialogHost
import com.caldato.ir.ui.glass.LiquidMenuHost
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.Menus

@Composable
internal fun MiniPlayer(state: AppState, backdrop: Backdrop, onOpen: () -> Unit) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    // With no current track the composable returns before emitting anything, so the mini player
    // takes no space at all.
    val track = ps.current ?: return
    // Clip and clickable come after the glass effect, so the ripple and touch area follow the pill
    // shape; padding comes last so it insets the content without shrinking the tappable area.
    Row(
        Modifier.fillMaxWidth().height(62.dp).liquidGlass(backdrop, c.glassTint, blurRadius = 3.dp, refraction = 20.dp).clip(Shapes.pill).clickable(onClick = onOpen).padding(start = 8.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(state, track, Modifier.size(46.dp), Shapes.pill)
        Spacer(Modifier.width(10.dp))
        // The weight lets the title and subtitle take whatever width is left after the artwork and
        // the two 44dp buttons, so long text is ellipsized instead of pushing the buttons off.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = c.text, fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An error message replaces the artist line
            Text(ps.error ?: track.artist, color = if (ps.error != null) accent else c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // While the player is preparing, the spinner replaces the play/pause icon, but the box
        // stays tappable and still calls toggle.
        Box(Modifier.size(44.dp).clip(Shapes.pill).clickable { state.player.toggle() }, contentAlignment = Alignment.Center) {
            if (ps.preparing) {
                CircularProgressIndicator(color = accent, strokeWidth = 2.dp, modifier = Modifier.size(22.dp))
            } else {
                Icon(if (ps.isPlaying) Icons.pause else Icons.play, "Play/Pause", Modifier.size(28.dp), tint = c.text)
            }
        }
        Box(Modifier.size(44.dp).clip(Shapes.pill).clickable { state.player.next() }, contentAlignment = Alignment.Center) {
            Icon(Icons.next, "Next", Modifier.size(26.dp), tint = c.text)
        }
    }
}

// Small state readers and writers used by the app screen, the tab bar and the mini player,
// plus the backdrop draw helpers and the wide layout content that sits inside the app's composition.

internal fun bottomPaddingOf(bottomPadding: State<Dp>): Dp =
    bottomPadding.value

/**
 * Reading value inside a composable or snapshot observer subscribes the caller, so a later
 * setTab triggers recomposition there.
 */
internal fun tabOf(tab: MutableState<Tab>): Tab =
    tab.value

internal fun setTab(tab: MutableState<Tab>, value: Tab) {
    tab.value = value
}

private fun readNowPlaying(nowPlaying: MutableState<Boolean>): Boolean =
    nowPlaying.value

internal fun setNowPlaying(nowPlaying: MutableState<Boolean>, value: Boolean) {
    nowPlaying.value = value
}

internal fun playerOf(player: State<PlayerState>): PlayerState =
    player.value

private fun readEditing(editing: State<Long?>): Long? =
    editing.value

private fun readLastEdited(lastEdited: MutableState<Long?>): Long? =
    lastEdited.value

/**
 * Null is a valid value here and is stored as is.
 */
private fun writeLastEdited(lastEdited: MutableState<Long?>, value: Long?) {
    lastEdited.value = value
}

private fun readPlaylistSheet(playlistSheet: State<PlaylistSheet?>): PlaylistSheet? =
    playlistSheet.value

private fun readLastPlaylistSheet(lastPlaylistSheet: MutableState<PlaylistSheet?>): PlaylistSheet? =
    lastPlaylistSheet.value

private fun writeLastPlaylistSheet(lastPlaylistSheet: MutableState<PlaylistSheet?>, sheet: PlaylistSheet?) {
    lastPlaylistSheet.value = sheet
}

private fun readThemeMode(themeMode: State<ThemeMode>): ThemeMode =
    themeMode.value

private fun readCurrentTab(current: State<Tab>): Tab =
    current.value

private fun readMiniPlayerState(s: State<PlayerState>): PlayerState =
    s.value

// Fills the layer with the background color before drawing the content on top.
private fun ContentDrawScope.drawBackdropLayer(bg: Color) {
    // Order matters: the rect is drawn first so the content paints over the background instead of
    // being covered by it.
    drawRect(color = bg)
    drawContent()
}

/**
 * Same fill-then-content order as drawBackdropLayer.
 */
private fun ContentDrawScope.drawBackdropLayer2(bg: Color) {
    drawRect(color = bg)
    drawContent()
}

/**
 * Same fill-then-content order as drawBackdropLayer.
 */
private fun ContentDrawScope.drawBackdropLayer3(bg: Color) {
    drawRect(color = bg)
    drawContent()
}

@Composable
private fun AppWideLayout(state: AppState, nowPlaying: MutableState<Boolean>) {
    // The lambda is built once and kept by remember, so WideLayout gets the same callback object
    // on every recomposition; it captures the MutableState rather than its value, so later calls
    // still set the current holder to true.
    WideLayout(state, remember { { nowPlaying.value = true } })
}

@Composable
private fun appPageContent(
    palette: Palette,
    screenBackdrop: LayerBackdrop,
    menus: Menus,
    dialogs: Dialogs,
    appBackdrop: LayerBackdrop,
    hasTrack: Boolean,
    closeEditor: () -> Unit,
    wide: Boolean,
    contentBackdrop: LayerBackdrop,
    pageBackdrop: LayerBackdrop,
    state: AppState,
    nowPlaying: MutableState<Boolean>,
    tab: MutableState<Tab>,
    pageBottom: State<Dp>,
    editing: State<Long?>,
    lastEdited: MutableState<Long?>,
    playlistSheet: State<PlaylistSheet?>,
    closePlaylistSheet: () -> Unit,
    lastPlaylistSheet: MutableState<PlaylistSheet?>,
) {
    // The opaque background sits beneath every backdrop layer, so refracted areas never sample
    // transparency.
    Box(modifier = Modifier.fillMaxSize().background(palette.background)) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .layerBackdrop(screenBackdrop)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(appBackdrop)
        ) {
            if (wide) {
                Box(modifier = Modifier.fillMaxSize()) {
                    PageBackground(Modifier.layerBackdrop(pageBackdrop))
                    ProvideBackdrop(pageBackdrop) {
                        AppWideLayout(state, nowPlaying)
                    }
                }
            } else {
                // Phone: the content layer is refracted by the floating mini player and tab bar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .layerBackdrop(contentBackdrop)
                ) {
                    PageBackground(Modifier.layerBackdrop(pageBackdrop))
                    ProvideBackdrop(pageBackdrop) {
                        AppMainContent(state, tab, pageBottom)
                    }
                }
                // Bottom-aligned floating controls above the navigation bar.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // enterOffset offsets by the full height, so the mini player slides in from just
                    // below its own slot and leaves the same way.
                    AnimatedVisibility(
                        visible = hasTrack,
                        enter = slideInVertically(initialOffsetY = ::enterOffset),
                        exit = slideOutVertically(targetOffsetY = ::exitOffset),
                    ) {
                        AppMiniPlayerSlot(state, contentBackdrop, nowPlaying)
                    }
                    TabBar(contentBackdrop, tabOf(tab)) { selectTab(tab, it) }
                }
            }
        }
        // Tap-outside dismiss for the non-modal Now-Playing sheet, sitting beneath the
        // sheet in z-order so taps on the sheet itself never reach it.
        if (readNowPlaying(nowPlaying) && hasTrack) {
            // This layer has no background, so the screen stays undimmed. `indication = null`
            // suppresses the ripple a full-screen tap would otherwise show.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { setNowPlaying(nowPlaying, false) },
                    )
            )
        }
        // The Now Playing sheet slides up over the whole app.
        AnimatedVisibility(
            visible = readNowPlaying(nowPlaying) && hasTrack,
            enter = slideInVertically(animationSpec = tween(320), initialOffsetY = ::nowPlayingEnterOffset),
            exit = slideOutVertically(animationSpec = tween(280), targetOffsetY = ::nowPlayingExitOffset),
        ) {
            NowPlayingOverlay(state, appBackdrop, nowPlaying)
        }
        readEditing(editing)?.let {
            // The scrim is composed before the editor, so the editor draws on top of it and taps
            // on the editor never close it. The scrim disappears at once on close, while the
            // editor slides out.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(palette.dim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { closeEditor() },
                    )
            )
        }
        // The last edited track keeps the editor rendering through its slide-down exit.
        AnimatedVisibility(
            visible = readEditing(editing) != null,
            enter = slideInVertically(animationSpec = tween(320), initialOffsetY = ::editorEnterOffset),
            exit = slideOutVertically(animationSpec = tween(280), targetOffsetY = ::editorExitOffset),
        ) {
            EditTrackOverlay(lastEdited, state, appBackdrop, closeEditor)
        }
        // Dim scrim behind the playlist sheet, sibling of the editor scrim. Tapping outside the
        // sheet dismisses it.
        if (readPlaylistSheet(playlistSheet) != null) {
            // Follows the same ordering as the editor scrim: it is composed before the sheet it
            // dims, and only taps outside that sheet dismiss it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(palette.dim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { closePlaylistSheet() },
                    )
            )
        }
        // The last target keeps the playlist sheet rendering through its slide-down exit.
        AnimatedVisibility(
            visible = readPlaylistSheet(playlistSheet) != null,
            enter = slideInVertically(animationSpec = tween(320), initialOffsetY = ::playlistSheetEnterOffset),
            exit = slideOutVertically(animationSpec = tween(280), targetOffsetY = ::playlistSheetExitOffset),
        ) {
            PlaylistSheetOverlay(lastPlaylistSheet, state, appBackdrop, closePlaylistSheet)
        }
    }
    // Menus and dialogs refract the whole screen layer.
    LiquidMenuHost(menus, screenBackdrop)
    // Both hosts are composed after the layered Box, so menus and dialogs draw above every sheet
    // and scrim.
    LiquidDialogHost(dialogs, screenBackdrop)
    }
}

@Composable
fun App() {
    // Remembered so recomposition keeps the same holder state instead of re-reading it.
    val state = remember { AppHolder.state }
    val modePref by state.themeMode.collectAsState()
    val systemDark = isSystemInDarkTheme()
    // An explicit Light or Dark preference overrides the system setting; only System follows it.
    val dark = when (modePref) {
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
        ThemeMode.System -> systemDark
    }
    CaldatoTheme(dark = dark) {
        AppContent(state)
    }
}

@Composable
private fun TabBar(backdrop: Backdrop, selected: Tab, onSelect: (Tab) -> Unit) {
    // Tints the icons and labels.
    val c = Theme.colors
    // The indicator's target index, read through a State so the remembered
    // lambda always sees the latest selection.
    val currentSelected = rememberUpdatedState(selected)
    val selectedIndex = remember { { currentSelected.value.ordinal } }
    // Remembered per onSelect, so a new callback builds a new lambda; index comes from Tab.entries
    // order, so it must stay within 0 until tabCount.
    val onSelectIndex = remember(onSelect) {
        { index: Int -> onSelect(Tab.entries[index]) }
    }
    LiquidBottomTabs(
        selectedTabIndex = selectedIndex,
        onTabSelected = onSelectIndex,
        backdrop = backdrop,
        tabsCount = Tab.entries.size,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Tab order here must match Tab.entries ordinals, since the indicator position and index
        // callbacks rely on ordinal.
        Tab.entries.forEach { entry ->
            LiquidBottomTab(onClick = { onSelect(entry) }) {
                Icon(
                    imageVector = entry.icon,
                    contentDescription = entry.label,
                    modifier = Modifier.size(22.dp),
                    tint = c.text
                )
                Spacer(Modifier.height(2.dp))
                Text(entry.label, color = c.text, fontSize = 10.sp)
            }
        }
    }
}

@Composable
private fun AppMainContent(
    state: AppState,
    tab: MutableState<Tab>,
    bottomPaddingState: State<Dp>,
) {
    // Reads the padding through a helper taking the State itself, so the value is read inside this
    // composable and a padding change recomposes this scope.
    val bottomPadding = bottomPaddingOf(bottomPaddingState)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The tab is read here, inside the inner Box, so a tab change recomposes only this
            // content and not the outer layout.
            val currentTab = tabOf(tab)
            when (currentTab) {
                // Library and Browse can jump straight to the Account tab by writing the shared
                // tab state, not through selectTab.
                Tab.Library -> LibraryScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                    onOpenAccount = { setTab(tab, Tab.Account) },
                )

                Tab.Browse -> BrowseNavigator(
                    state = state,
                    rootRoute = BrowseRoute.Home,
                    insets = BrowseInsets(0.dp, bottomPadding, true),
                    onOpenAccount = { setTab(tab, Tab.Account) },
                )

                Tab.Search -> SearchScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                )

                Tab.Account -> AccountScreen(
                    state = state,
                    bottomPadding = bottomPadding,
                )
            }
        }
    }
}

// Slide offsets: the animated element moves by its full size.
private fun enterOffset(fullSize: Int): Int = fullSize

private fun exitOffset(fullSize: Int): Int = fullSize

@Composable
private fun AnimatedVisibilityScope.AppMiniPlayerSlot(
    state: AppState,
    contentBackdrop: LayerBackdrop,
    nowPlaying: MutableState<Boolean>,
) {
    // Opening the mini player only sets the now-playing flag to true; nothing here sets it back to
    // false.
    MiniPlayer(
        state = state,
        backdrop = contentBackdrop,
        onOpen = { setNowPlaying(nowPlaying, true) },
    )
}

private fun selectTab(tab: MutableState<Tab>, value: Tab) {
    setTab(tab, value)
}

/**
 * Same full-size slide as enterOffset, for the Now Playing sheet.
 */
private fun nowPlayingEnterOffset(fullSize: Int): Int = fullSize

private fun nowPlayingExitOffset(fullSize: Int): Int = fullSize

// The overlay sheets shown above the app's content: the now-playing sheet, the track editor and
// the playlist sheet.

@Composable
private fun AnimatedVisibilityScope.NowPlayingOverlay(
    state: AppState,
    appBackdrop: LayerBackdrop,
    nowPlaying: MutableState<Boolean>
) {
    Box(Modifier.fillMaxSize()) {
        // remember keeps one close lambda across recompositions, so NowPlayingSheet receives the
        // same instance each time instead of a fresh lambda that differs on every pass.
        NowPlayingSheet(state, appBackdrop, remember { { nowPlaying.value = false } })
    }
}

// Slide offsets for the track editor sheet: the full height of the sheet.
private fun editorEnterOffset(fullHeight: Int): Int = fullHeight

/**
 * Exit matches enter, so the sheet leaves by the same full-height path it came in on.
 */
private fun editorExitOffset(fullHeight: Int): Int = fullHeight

@Composable
private fun AnimatedVisibilityScope.EditTrackOverlay(
    lastEdited: MutableState<Long?>,
    state: AppState,
    appBackdrop: LayerBackdrop,
    closeEditor: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Keeps showing the last edited track while the sheet animates out.
        lastEdited.value?.let {
            // The id comes from lastEdited rather than the live editor state, so clearing the open
            // track mid-animation does not blank the sheet; null renders nothing.
            EditTrackSheet(state, it, appBackdrop, closeEditor)
        }
    }
}

// Slide offsets for the playlist sheet: the full height of the sheet.
private fun playlistSheetEnterOffset(fullHeight: Int): Int = fullHeight

/**
 * Exit matches enter, sliding the full sheet height out the way it slid in.
 */
private fun playlistSheetExitOffset(fullHeight: Int): Int = fullHeight

@Composable
private fun AnimatedVisibilityScope.PlaylistSheetOverlay(
    lastPlaylistSheet: MutableState<PlaylistSheet?>,
    state: AppState,
    appBackdrop: LayerBackdrop,
    closePlaylistSheet: () -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Keeps showing the last playlist sheet while it animates out.
        lastPlaylistSheet.value?.let { sheet ->
            PlaylistSheetHost(state, sheet, appBackdrop, closePlaylistSheet)
        }
    }
}

@Composable
private fun appBoxContent(
    hasTrack: Boolean,
    dialogs: Dialogs,
    menus: Menus,
    c: Palette,
    screenBackdrop: LayerBackdrop,
    appBackdrop: LayerBackdrop,
    closeEditor: () -> Unit,
    contentBackdrop: LayerBackdrop,
    pageBackdrop: LayerBackdrop,
    state: AppState,
    nowPlaying: MutableState<Boolean>,
    tab: MutableState<Tab>,
    editing: State<Long?>,
    lastEdited: MutableState<Long?>,
    playlistSheet: State<PlaylistSheet?>,
    closePlaylistSheet: () -> Unit,
    lastPlaylistSheet: MutableState<PlaylistSheet?>,
    scope: BoxWithConstraintsScope
) {
    // Wide is decided from the measured width of this box, not the screen. LocalWide below passes
    // the same answer to everything inside it.
    val wide = scope.maxWidth >= WideBreakpoint
    // Bottom padding for the pages: 100dp on wide layouts; otherwise 170dp while a track is
    // loaded and 110dp without one. Animated so the pages ease as it changes.
    val mobilePage = if (hasTrack) 170.dp else 110.dp
    // Example: without a track, changing from narrow to wide eases the padding from 110dp to 100dp
    // over 250 ms.
    val pageBottom = animateDpAsState(if (wide) PlayerBarSpace else mobilePage, tween(250))
    CompositionLocalProvider(
        LocalDialogs provides dialogs,
        LocalMenus provides menus,
        LocalWide provides wide
    ) {
        appPageContent(
            c,
            screenBackdrop,
            menus,
            dialogs,
            appBackdrop,
            hasTrack,
            closeEditor,
            wide,
            contentBackdrop,
            pageBackdrop,
            state,
            nowPlaying,
            tab,
            pageBottom,
            editing,
            lastEdited,
            playlistSheet,
            closePlaylistSheet,
            lastPlaylistSheet
        )
    }
}

@Composable
private fun AppContent(state: AppState) {
    val c = Theme.colors
    // Tab and now-playing live in remember, not AppState, so they reset if AppContent leaves the
    // composition.
    val tab = remember { mutableStateOf(Tab.Library) }
    val nowPlaying = remember { mutableStateOf(false) }
    val player by state.player.state.collectAsState()
    // A track is loaded, so the pages leave room for the player at the bottom.
    val hasTrack = player.current != null
    val dialogs = remember { Dialogs() }
    val menus = remember { Menus() }
    val bg = c.background
    val pageBackdrop = rememberLayerBackdrop()
    val contentBackdrop =
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { drawBackdropLayer(bg) } })
    val appBackdrop =
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { drawBackdropLayer(bg) } })
    val screenBackdrop =
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { drawBackdropLayer(bg) } })

    // The id being edited, owned by AppState.
    val editing = state.editing.collectAsState()
    // Keeps the last edited id after the editor closes.
    val lastEdited = remember { mutableStateOf<Long?>(null) }
    // Written during composition, not in an effect, so lastEdited holds the id on the same frame
    // the editor closes. Nothing resets it to null, so it keeps the last id for as long as this
    // composable stays in the composition.
    if (editing.value != null) lastEdited.value = editing.value

    // Single mutations of the nav state, hoisted so the back handlers below can reference them.
    val closeEditor = remember(state) { { state.editing.value = null } }

    // Back closes the now-playing view while the editor isn't open.
    PlatformBackHandler(enabled = nowPlaying.value && editing.value == null) { nowPlaying.value = false }
    // Back closes the editor.
    PlatformBackHandler(enabled = editing.value != null) { closeEditor() }

    // Same pattern for the playlist sheet: AppState owns `playlistSheet`, the last shown sheet is
    // kept after it closes, and Back closes it.
    val playlistSheet = state.playlistSheet.collectAsState()
    val lastPlaylistSheet = remember { mutableStateOf<PlaylistSheet?>(null) }
    // Copied only while a sheet is open, so after closePlaylistSheet sets it to null the last
    // sheet stays available to draw from.
    if (playlistSheet.value != null) lastPlaylistSheet.value = playlistSheet.value
    // Keyed on nothing, so it keeps the AppState from the first composition. A new state instance
    // would not be picked up here, unlike closeEditor, which is keyed on state.
    val closePlaylistSheet = remember { { state.playlistSheet.value = null } }
    PlatformBackHandler(enabled = playlistSheet.value != null) { closePlaylistSheet() }

    // Fills the screen so maxWidth in appBoxContent reflects the full available width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        appBoxContent(
            hasTrack,
            dialogs,
            menus,
            c,
            screenBackdrop,
            appBackdrop,
            closeEditor,
            contentBackdrop,
            pageBackdrop,
            state,
            nowPlaying,
            tab,
            editing,
            lastEdited,
            playlistSheet,
            closePlaylistSheet,
            lastPlaylistSheet,
            this
        )
    }
}
