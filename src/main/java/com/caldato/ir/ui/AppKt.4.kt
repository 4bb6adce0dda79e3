package com.caldato.ir.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.caldato.ir.data.AppState
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LocalDialogs
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.Menus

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
    val pageBottom = animateDpAsState(if (wide) 100.dp else mobilePage, tween(250))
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
private fun appContent(state: AppState) {
    val c = Theme.colors
    // Tab and now-playing live in remember, not AppState, so they reset if appContent leaves the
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
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { backdropDrawA(bg, this) } })
    val appBackdrop =
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { backdropDrawB(bg, this) } })
    val screenBackdrop =
        rememberLayerBackdrop(onDraw = remember<ContentDrawScope.() -> Unit>(bg) { { backdropDrawC(bg, this) } })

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
