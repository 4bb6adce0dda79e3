/*
 * Provides volume controls driven by the player's state flow: an inline row with a mute button and
 * a horizontal slider, and a compact button that opens a popover holding a vertical slider and a
 * mute toggle. Each view collects the player state, shows a muted player as zero on its slider,
 * and picks its icon through volumeIcon. Drag updates only call setVolume, while a mute toggle or
 * the end of a drag also calls saveVolume, so saving happens once per gesture. The button tells
 * whether its popover is open by comparing the shared menu host's current content with a
 * remembered lambda.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldato.ir.data.AppState
import com.caldato.ir.ui.glass.AnchorTracker
import com.caldato.ir.ui.glass.LiquidIconButton
import com.caldato.ir.ui.glass.LiquidSlider
import com.caldato.ir.ui.glass.LocalMenus
import com.caldato.ir.ui.glass.MenuSpec
import com.caldato.ir.ui.glass.Menus
import com.caldato.ir.ui.glass.menuAnchor
import kotlin.math.roundToInt

/** Volume icon by level. */
fun volumeIcon(volume: Float, muted: Boolean): ImageVector = when {
    // The muted flag or an exact zero wins first, then the range splits roughly in thirds, so 0.2
    // gives mute, 0.5 gives down and 0.67 already gives up.
    muted || volume == 0f -> Icons.volumeOff
    volume < 0.34f -> Icons.volumeMute
    volume < 0.67f -> Icons.volumeDown
    else -> Icons.volumeUp
}

/** Inline row: mute toggle + liquid volume slider. */
@Composable
fun VolumeControl(
    state: AppState,
    modifier: Modifier = Modifier,
    buttonSize: Dp = 38.dp,
    iconSize: Dp = 19.dp,
    sliderHeight: Dp = 24.dp,
) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    // The slider reads 0 while muted, but ps.volume is not changed here, and the icon below still
    // checks the muted flag separately.
    val vol = if (ps.muted) 0f else ps.volume
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        LiquidIconButton(onClick = {
            state.player.toggleMute(); state.saveVolume()
        }, size = buttonSize) {
            Icon(volumeIcon(ps.volume, ps.muted),
                if (ps.muted) "Unmute" else "Mute",
                Modifier.size(iconSize), tint = c.secondary)
        }
        // While dragging, each change only updates the player; onValueChangeFinished sets the
        // final value again and then saves it.
        LiquidSlider(
            value = { vol },
            onValueChange = { state.player.setVolume(it) },
            modifier = Modifier.weight(1f).height(sliderHeight),
            thumbColor = c.text.copy(alpha = 0.75f),
            onValueChangeFinished = { state.player.setVolume(it); state.saveVolume() },
        )
    }
}

/**
 * Volume button: a liquid icon button that opens a vertical slider popover.
 */
@Composable
fun VolumeButton(state: AppState, size: Dp = 38.dp, iconSize: Dp = 19.dp) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    val menus = LocalMenus.current
    val anchor = remember { AnchorTracker() }
    // Remembered so the open menu can be recognised by the identity of its content.
    val popover: @Composable ColumnScope.() -> Unit = remember(state) { { VolumePopoverContent(state) } }
    // This is a reference comparison, so it only matches because the lambda is remembered; a fresh
    // lambda on each recomposition would never equal the open menu's content, and the button would
    // show closed and reopen instead of dismissing.
    val isOpen = menus.current?.content === popover
    LiquidIconButton(
        onClick = {
            if (isOpen) menus.dismiss()
            else menus.show(MenuSpec(anchor.bounds(), emptyList(), content = popover, gap = 64.dp, compact = true))
        },
        size = size,
        modifier = Modifier.menuAnchor(anchor),
        tint = if (isOpen) accent else Color.Unspecified,
    ) {
        // When the popover is open the button takes the accent tint, so the icon turns white for
        // contrast.
        Icon(volumeIcon(ps.volume, ps.muted), "Volume", Modifier.size(iconSize),
            tint = if (isOpen) Color.White else c.secondary)
    }
}

/** Vertical volume slider + mute toggle shown inside the popover. */
@Composable
private fun ColumnScope.VolumePopoverContent(state: AppState) {
    val c = Theme.colors
    val ps by state.player.state.collectAsState()
    val vol = if (ps.muted) 0f else ps.volume
    val sliderLen = 150.dp
    // The label rounds to a whole percent, e.g. 0.456 becomes 45.6 and shows 46, and it reads 0
    // while muted.
    Text("${(vol * 100).roundToInt()}", color = c.secondary, fontSize = 12.sp,
        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 6.dp, bottom = 2.dp))
    // Vertical slider via rotation of the horizontal LiquidSlider (low value at bottom).
    Box(Modifier.align(Alignment.CenterHorizontally).size(40.dp, sliderLen + 12.dp),
        contentAlignment = Alignment.Center) {
        // Forcing left-to-right keeps low values at the slider's left before rotation, so after
        // turning it -90 degrees low stays at the bottom in right-to-left locales too.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // requiredSize lays the slider out at 150 by 28 regardless of the Box, and the
            // rotation only changes drawing, so the Box is sized 40 by sliderLen plus 12 to
            // reserve the rotated footprint.
            LiquidSlider(
                value = { vol },
                onValueChange = { state.player.setVolume(it) },
                modifier = Modifier
                    .requiredSize(sliderLen, 28.dp)
                    .graphicsLayer { rotationZ = -90f },
                thumbColor = c.text.copy(alpha = 0.8f),
                onValueChangeFinished = { state.player.setVolume(it); state.saveVolume() },
            )
        }
    }
    // Mute toggles here save at once, as in the inline row.
    LiquidIconButton(onClick = { state.player.toggleMute(); state.saveVolume() }, size = 40.dp,
        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp, bottom = 2.dp)) {
        Icon(volumeIcon(ps.volume, ps.muted), if (ps.muted) "Unmute" else "Mute",
            Modifier.size(20.dp), tint = c.secondary)
    }
}
