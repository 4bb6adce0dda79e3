package com.caldato.ir.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.caldato.ir.ui.glass.Dialogs
import com.caldato.ir.ui.glass.LiquidDialogHost
import com.caldato.ir.ui.glass.LiquidMenuHost
import com.caldato.ir.ui.glass.Menus

/**
 * The app's UI colors. Screens read them from `LocalPalette.current`.
 */
@Stable
data class Palette(
    val background: Color = Color(0xFF14141B),
    val surface: Color = Color(0xFF252531),
    val elevated: Color = Color(0xFF32323F),
    val border: Color = Color(0x18FFFFFF),
    val divider: Color = Color(0x12FFFFFF),
    val text: Color = Color(0xFFF4F4FA),
    val textSecondary: Color = Color(0xFFC7C7D4),
    val textMuted: Color = Color(0xFF8A8A99),
    val danger: Color = Color(0xFFE6758A),
    val accent: Color = Color(0xFF6C5BB0),
    val accentWash: Color = Color(0x33101216),
    val onHighlight: Color = Color(0xFF1C1C24),
    val glassBar: Color = Color(0x2EFFFFFF),
    val glassBarBorder: Color = Color(0x1FFFFFFF),
    val glassPill: Color = Color(0x38FFFFFF),
    val glassPillBorder: Color = Color(0x26FFFFFF),
    val glassTray: Color = Color(0x2E1C1C2D),
    val glassTrayBorder: Color = Color(0x14FFFFFF),
    /** Scrim dimming the screen behind an open sheet. */
    val dim: Color = Color(0x99000000),
)

/**
 * Without a provider further up, `LocalPalette.current` yields a default `Palette()`, so screens
 * still get the built-in colors.
 */
internal val LocalPalette = compositionLocalOf { Palette() }

@Composable
fun App() {
    val state = rememberAppState()

    val palette = LocalPalette.current
    // This layer wraps everything, including the sheets and scrims below. The menu and dialog
    // hosts are placed outside it, so they refract open sheets without capturing themselves.
    val screenBackdrop = rememberLayerBackdrop()
    // Menus and Dialogs are kept as the same instances across recompositions, so the hosts below
    // see what screens queue on them.
    val menus = remember { Menus() }
    val dialogs = remember { Dialogs() }

    var nowPlayingOpen by remember { mutableStateOf(false) }
    var editingTrack by remember { mutableStateOf<Track?>(null) }
    // The open playlist sheet, and the last one kept in view through the exit animation.
    var playlistSheetTarget by remember { mutableStateOf<PlaylistSheetTarget?>(null) }
    var lastPlaylistSheetTarget by remember { mutableStateOf<PlaylistSheetTarget?>(null) }
    // The track open in the edit field, and the last one kept in view through the exit animation.
    var lastEditedTrack by remember { mutableStateOf(editingTrack) }
    // Saved across activity recreation, unlike the `remember` flags above. The tab survives
    // rotation, but an open sheet closes.
    var selectedTab by rememberSaveable { mutableStateOf(Tab.TRACKS) }
    // Separate backdrops: the tab bar and mini player both refract the switching content layer
    // (below); the Now Playing sheet refracts the whole app including those controls.
    val contentBackdrop = rememberLayerBackdrop()
    // This layer records the page content and floating controls but not the sheets drawn after it.
    // That lets the Now Playing, editor and playlist sheets refract the app without sampling
    // themselves.
    val appBackdrop = rememberLayerBackdrop()
    // This layer holds only the page background. It is handed to the content through
    // `ProvideBackdrop`, so content glass refracts the background and not other content.
    val pageBackdrop = rememberLayerBackdrop()
    val density = LocalDensity.current
    // Content bottom padding handed to the narrow layout.
    var controlsHeightPx by remember { mutableIntStateOf(0) }
    // Converts the measured controls height for the narrow layout. For example, 168px at density
    // 2.0 gives 84dp, and the initial 0 gives no padding.
    val contentBottomPadding = with(density) { controlsHeightPx.toDp() }

    // Every Now Playing condition also requires a current track. If the track becomes null, the
    // sheet and its dismiss layer hide even while `nowPlayingOpen` is still true.
    val hasTrack = state.currentTrack != null
    val closeEditor = { editingTrack = null }
    val closePlaylistSheet = { playlistSheetTarget = null }

    // At 840dp and wider the wide layout is used, and it has no tab bar or floating mini player.
    // Below that width the phone layout is used.
    val wide = getScreenWidth() >= 840.dp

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
                        wideContent(state, { nowPlayingOpen = it })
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
                        narrowContent(state, { selectedTab = it }, contentBottomPadding)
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
                    // `{ it }` offsets by the full height, so the mini player slides in from just
                    // below its own slot and leaves the same way.
                    AnimatedVisibility(
                        visible = hasTrack,
                        enter = slideInVertically { it },
                        exit = slideOutVertically { it },
                    ) {
                        trackContent(state, contentBackdrop, { nowPlayingOpen = it })
                    }
                    TabBar(contentBackdrop, selectedTab, { selectedTab = it })
                }
            }
        }
        // Tap-outside dismiss for the non-modal Now-Playing sheet, sitting beneath the
        // sheet in z-order so taps on the sheet itself never reach it.
        if (nowPlayingOpen && hasTrack) {
            // This layer has no background, so the screen stays undimmed. `indication = null`
            // suppresses the ripple a full-screen tap would otherwise show.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { nowPlayingOpen = false },
                    )
            )
        }
        // The Now Playing sheet slides up over the whole app.
        AnimatedVisibility(
            visible = nowPlayingOpen && hasTrack,
            enter = slideInVertically(animationSpec = tween(320)) { it },
            exit = slideOutVertically(animationSpec = tween(280)) { it },
        ) {
            scrimContent(state, appBackdrop, { nowPlayingOpen = it })
        }
        editingTrack?.let {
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
            visible = editingTrack != null,
            enter = slideInVertically(animationSpec = tween(320)) { it },
            exit = slideOutVertically(animationSpec = tween(280)) { it },
        ) {
            editorContent(lastEditedTrack, state, appBackdrop, closeEditor)
        }
        // Dim scrim behind the playlist sheet, sibling of the editor scrim. Tapping outside the
        // sheet dismisses it.
        if (playlistSheetTarget != null) {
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
            visible = playlistSheetTarget != null,
            enter = slideInVertically(animationSpec = tween(320)) { it },
            exit = slideOutVertically(animationSpec = tween(280)) { it },
        ) {
            playlistContent(lastPlaylistSheetTarget, state, appBackdrop, closePlaylistSheet)
        }
    }
    // Menus and dialogs refract the whole screen layer.
    LiquidMenuHost(menus, screenBackdrop)
    // Both hosts are composed after the layered Box, so menus and dialogs draw above every sheet
    // and scrim.
    LiquidDialogHost(dialogs, screenBackdrop)
    }
}
