/*
 * Switch driven by a fraction from 0 (off) to 1 (on) and a DampedDragAnimation over 0..1. Dragging
 * edits fraction directly. When the drag stops, it snaps fraction to 0 or 1 from the animation's
 * targetValue and reports the result. fraction and the animation are handed to syncFraction, and
 * the latest selected reader to syncSelection. A click only asks the caller to flip the state and
 * does not touch fraction. The track colour and the thumb position both come from the animation's
 * value.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.Shapes
import com.caldato.ir.ui.Theme
import com.caldato.ir.ui.accent
import kotlin.math.roundToInt

/**
 * On/off switch: a click flips it, and the thumb can be dragged across; a drag settles on the
 * nearer side. [selected] is read for outside changes.
 */
@Composable
fun LiquidToggle(
    selected: () -> Boolean,
    onSelect: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: Backdrop = LocalBackdrop.current,
) {
    val c = Theme.colors
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val animationScope = rememberCoroutineScope()
    val currentSelected by rememberUpdatedState(selected)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val trackWidth = 64.dp
    val thumbWidth = 40.dp
    // Seeded from selected at first composition: 1 when on, 0 when off.
    val fraction = remember { mutableFloatStateOf(if (selected()) 1f else 0f) }
    val dampedDragAnimation = remember(animationScope) {
        // onDrag spreads the full range over the track width times 1 − 40/64 = 0.375. At density 3
        // that is 192 px × 0.375 = 72 px, so a 36 px drag adds 0.5 (subtracts in RTL), clamped to
        // 0..1. onDragStopped rounds at 0.5, so a target of exactly 0.5 turns the switch on.
        DampedDragAnimation(
            animationScope = animationScope,
            initialValue = fraction.floatValue,
            valueRange = 0f..1f,
            visibilityThreshold = 0.001f,
            initialScale = 1f,
            pressedScale = 1.5f,
            onDragStopped = {
                fraction.floatValue = if (targetValue >= 0.5f) 1f else 0f
                currentOnSelect(fraction.floatValue == 1f)
            },
            onDrag = { size, dragAmount ->
                val delta = dragAmount.x / (size.width * (1f - thumbWidth / trackWidth))
                fraction.floatValue = (fraction.floatValue + if (isLtr) delta else -delta).coerceIn(0f, 1f)
            },
        )
    }
    // Restarts only with a new animation instance.
    LaunchedEffect(dampedDragAnimation) { syncFraction(fraction, dampedDragAnimation) }
    // Keyed on the selected lambda instance, so a new lambda restarts the effect; the effect
    // itself reads through currentSelected.
    LaunchedEffect(selected) { syncSelection({ currentSelected() }, dampedDragAnimation, fraction) }

    // Inner padding of 2dp insets the thumb. The track colour blends from track to accent, so
    // value 0.25 is a quarter of the way toward accent.
    Box(
        modifier
            .size(trackWidth, 28.dp)
            .clip(Shapes.toggle)
            .drawBehind { drawRect(lerp(c.track, accent, dampedDragAnimation.value.coerceIn(0f, 1f))) }
            .then(dampedDragAnimation.modifier)
            .clickable(interactionSource = null, indication = null, role = Role.Switch) { currentOnSelect(!currentSelected()) }
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .offset {
                    // Travel is 64 − 40 − 4 = 20dp, the 4dp being the 2dp padding on each side.
                    // Value 0.5 puts the thumb 10dp from the start.
                    val x = (trackWidth - thumbWidth - 4.dp).toPx() * dampedDragAnimation.value
                    IntOffset(x.roundToInt(), 0)
                }
                .graphicsLayer {
                    // Swells the thumb about its centre while pressed.
                    scaleX = dampedDragAnimation.scaleX
                    scaleY = dampedDragAnimation.scaleY
                }
                .size(thumbWidth, 24.dp)
                .clip(Shapes.toggle)
                .background(Color.White),
        )
    }
}
