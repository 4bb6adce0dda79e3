package com.caldato.ir.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.caldato.ir.data.AppState
import com.caldato.ir.data.PlaylistSheet

// This part of the AppKt file holds the overlay sheets shown above the app's
// content: the now-playing sheet, the track editor and the playlist sheet.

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
