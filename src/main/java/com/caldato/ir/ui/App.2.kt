package com.caldato.ir.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlaylistSheet
import com.caldato.ir.data.ThemeMode
import com.caldato.ir.player.PlayerState

// Small state readers and writers used by the app screen, the tab bar and the mini player,
// plus the backdrop draw helpers and the wide layout content that sits inside the app's composition.

private fun readBottomPadding(bottomPadding: State<Dp>): Float =
    bottomPadding.value.value

/**
 * Reading value inside a composable or snapshot observer subscribes the caller, so a later
 * writeTab triggers recomposition there.
 */
private fun readTab(tab: MutableState<Tab>): Tab =
    tab.value

private fun writeTab(tab: MutableState<Tab>, value: Tab) {
    tab.value = value
}

private fun readNowPlaying(nowPlaying: MutableState<Boolean>): Boolean =
    nowPlaying.value

private fun writeNowPlaying(nowPlaying: MutableState<Boolean>, value: Boolean) {
    nowPlaying.value = value
}

private fun readPlayer(player: State<PlayerState>): PlayerState =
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

private fun readPlaylistSheet(playlistSheet: State<PlaylistSheet>): PlaylistSheet =
    playlistSheet.value

private fun readLastPlaylistSheet(lastPlaylistSheet: MutableState<PlaylistSheet>): PlaylistSheet =
    lastPlaylistSheet.value

private fun writeLastPlaylistSheet(lastPlaylistSheet: MutableState<PlaylistSheet>, sheet: PlaylistSheet) {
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
