/*
 * Slider whose shown value lives in a DampedDragAnimation over valueRange. The value is fed three
 * ways. Drags go through onDrag, accumulating in dragValue and reported on each step. Taps go
 * through SliderTapHandler. Outside changes to value are passed to observeSliderValue. Rendering
 * reads the animation only: progress sets the track fill and the thumb offset, scaleX and scaleY
 * the press swell, and velocity the stretch.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.Shapes
import com.caldato.ir.ui.Theme
import com.caldato.ir.ui.accent
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Horizontal slider: a capsule track filled up to the value, and a thumb that swells while held.
 * Dragging reports each value to [onValueChange] and the last one to [onValueChangeFinished]; a
 * tap jumps there and reports both. [value] is read for outside changes (playback, say).
 */
@Composable
fun LiquidSlider(
    value: () -> Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    onValueChangeFinished: (Float) -> Unit = {},
    enabled: Boolean = true,
    thumbColor: Color = Color.Unspecified,
    visibilityThreshold: Float = 0.001f,
    backdrop: Backdrop = LocalBackdrop.current,
) {
    val c = Theme.colors
    // Falls back to the accent colour when thumbColor is unspecified.
    val color = thumbColor.takeOrElse { accent }
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val animationScope = rememberCoroutineScope()
    // Updated-state holders let the remembered callbacks and the effect reach the newest lambdas
    // without rebuilding the animation.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
    // The value under the pointer during a drag, kept here so quick moves add up even before the
    // caller's value catches up.
    val dragValue = remember { mutableFloatStateOf(0f) }
    // Keyed on valueRange, so a new range builds a fresh animation and restarts its observer
    // effect.
    val dampedDragAnimation = remember(animationScope, valueRange) {
        // onDrag maps pixels to value: for range 0..100 and a 300 px node, a 30 px drag adds 10
        // (subtracts in RTL), clamped to the range. Each step goes to onValueChange; when the drag
        // stops, the last dragValue goes to onValueChangeFinished. dragValue starts from
        // targetValue, so a new drag continues from the animation's goal.
        DampedDragAnimation(
            animationScope = animationScope,
            initialValue = value().coerceIn(valueRange),
            valueRange = valueRange,
            visibilityThreshold = visibilityThreshold,
            initialScale = 1f,
            pressedScale = 1.5f,
            onDragStarted = { dragValue.floatValue = targetValue },
            onDragStopped = { currentOnValueChangeFinished(dragValue.floatValue) },
            onDrag = { size, dragAmount ->
                val delta = (valueRange.endInclusive - valueRange.start) * (dragAmount.x / size.width)
                val v = (dragValue.floatValue + if (isLtr) delta else -delta).coerceIn(valueRange)
                dragValue.floatValue = v
                animationScope.launch { updateValue(v) }
                currentOnValueChange(v)
            },
        )
    }
    // Passes a lambda rather than a value, so the observer always reads the current value
    // provider.
    LaunchedEffect(dampedDragAnimation) { observeSliderValue({ currentValue() }, dampedDragAnimation) }

    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // Width in whole pixels, used for the tap mapping and the thumb's travel.
        val trackWidth = constraints.maxWidth
        val thumbWidth = 28.dp
        val thumbWidthPx = with(LocalDensity.current) { thumbWidth.toPx() }
        // Invisible input layer over the whole slider. The drag modifier is attached only when
        // enabled. The pointerInput keys restart the tap handler whenever any input it captures
        // changes.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (enabled) dampedDragAnimation.modifier else Modifier)
                .pointerInput(
                    enabled, valueRange, trackWidth, isLtr, dampedDragAnimation,
                    block = SliderTapHandler(
                        enabled, valueRange, trackWidth, isLtr, dampedDragAnimation,
                        { currentOnValueChange(it) }, { currentOnValueChangeFinished(it) },
                    ),
                ),
        )
        // Track, filled from the start edge up to the value.
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(Shapes.pill)
                .background(c.track)
                .drawBehind {
                    // The clamp keeps the fill inside the track. On a 300 px track at progress 0.4
                    // it fills 120 px, from the left in LTR or from 180 px in RTL.
                    val filled = size.width * dampedDragAnimation.progress.coerceIn(0f, 1f)
                    drawRoundRect(
                        color,
                        topLeft = Offset(if (isLtr) 0f else size.width - filled, 0f),
                        size = Size(filled, size.height),
                        cornerRadius = CornerRadius(size.height / 2f),
                    )
                },
        )
        Box(
            Modifier
                .offset {
                    // The thumb travels trackWidth minus its own width, so it stays on the track:
                    // 300 px track, 84 px thumb (28dp at density 3) and progress 0.5 give 108 px.
                    val x = (trackWidth - thumbWidthPx) * dampedDragAnimation.progress.coerceIn(0f, 1f)
                    // offset follows the layout direction, so in RTL this moves from the right.
                    IntOffset(x.roundToInt(), 0)
                }
                .graphicsLayer {
                    // Stretches along the move while the value is travelling fast.
                    val stretch = (dampedDragAnimation.velocity / 10f).coerceIn(-0.2f, 0.2f)
                    // Stretch is velocity / 10 clamped to ±0.2. A velocity of 1 gives 0.1, so the
                    // thumb is 10% wider and 5% shorter on top of the press scale.
                    scaleX = dampedDragAnimation.scaleX * (1f + abs(stretch))
                    scaleY = dampedDragAnimation.scaleY * (1f - abs(stretch) / 2f)
                    // Disabled dims only the thumb; the track keeps full alpha.
                    alpha = if (enabled) 1f else 0.5f
                }
                .size(thumbWidth, 16.dp)
                .clip(Shapes.pill)
                .background(color),
        )
    }
}
