/*
 * Drives a value along a range with springs during a horizontal drag or a tap, and animates a
 * press progress and scale that begin on press and end on release. Drag callbacks run with this
 * object as receiver and decide how drag amounts become values, through updateValue.
 * updateVelocity feeds a tracker whose speed is smoothed by its own spring. release waits until
 * the value nears its target before undoing the press, and all animations launch on the shared
 * animation scope.
 */
package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A value in [valueRange] that follows drags with a spring, plus the press state (progress and
 * scale) of the element being dragged. [modifier] detects horizontal drags and reports them to
 * [onDragStarted], [onDrag] (element size and drag amount) and [onDragStopped].
 */
class DampedDragAnimation(
    private val animationScope: CoroutineScope,
    initialValue: Float,
    val valueRange: ClosedFloatingPointRange<Float>,
    visibilityThreshold: Float,
    private val initialScale: Float = 1f,
    private val pressedScale: Float = 1f,
    private val onDragStarted: DampedDragAnimation.(position: Offset) -> Unit = {},
    private val onDragStopped: DampedDragAnimation.() -> Unit = {},
    private val onDrag: DampedDragAnimation.(size: IntSize, dragAmount: Offset) -> Unit = { _, _ -> },
) {
    // Damping 1 with stiffness 1000 moves the value quickly without overshoot; the velocity
    // spring, at 0.5 and 300, is bouncier and softer.
    internal val valueAnimationSpec: AnimationSpec<Float> = spring(1f, 1000f, visibilityThreshold)
    private val velocityAnimationSpec = spring(0.5f, 300f, visibilityThreshold * 10f)
    private val pressProgressAnimationSpec = spring(1f, 1000f, 0.001f)
    // X and Y scale use different damping, so the two axes settle at slightly different rates on
    // press and release.
    private val scaleXAnimationSpec = spring(0.6f, 250f, 0.001f)
    private val scaleYAnimationSpec = spring(0.7f, 250f, 0.001f)

    internal val valueAnimation = Animatable(initialValue, visibilityThreshold)
    // Velocity stops animating once within 5 ranges per second of its target, rather than exactly
    // on it.
    private val velocityAnimation = Animatable(0f, 5f)
    private val pressProgressAnimation = Animatable(0f, 0.001f)
    private val scaleXAnimation = Animatable(initialScale, 0.001f)
    private val scaleYAnimation = Animatable(initialScale, 0.001f)

    private val velocityTracker = VelocityTracker()

    val value: Float get() = valueAnimation.value
    val targetValue: Float get() = valueAnimation.targetValue
    /** [value] as a fraction of [valueRange]. */
    val progress: Float get() = (value - valueRange.start) / (valueRange.endInclusive - valueRange.start)
    val pressProgress: Float get() = pressProgressAnimation.value
    val scaleX: Float get() = scaleXAnimation.value
    val scaleY: Float get() = scaleYAnimation.value
    /** Speed of [value] in ranges per second. */
    val velocity: Float get() = velocityAnimation.value

    // Keyed on this object, so the detector restarts only for a different instance; onDrag
    // receives the element's size and the horizontal amount, with y fixed at 0.
    val modifier: Modifier = Modifier.pointerInput(this) {
        detectHorizontalDragGestures(
            onDragStart = { position ->
                onDragStarted(position)
                press()
            },
            onDragEnd = {
                onDragStopped()
                release()
            },
            onDragCancel = {
                onDragStopped()
                release()
            },
        ) { change, dragAmount ->
            change.consume()
            onDrag(size, Offset(dragAmount, 0f))
        }
    }

    fun press() {
        // Velocity tracking restarts with each press, so samples from an earlier drag do not skew
        // the next speed.
        velocityTracker.resetTracking()
        animationScope.launch {
            launch { pressProgressAnimation.animateTo(1f, pressProgressAnimationSpec) }
            launch { scaleXAnimation.animateTo(pressedScale, scaleXAnimationSpec) }
            launch { scaleYAnimation.animateTo(pressedScale, scaleYAnimationSpec) }
        }
    }

    /** Lets go once the value is close to its target, so the press state outlasts the move. */
    fun release() {
        animationScope.launch {
            // Waits one frame, so a target set in the same frame as the release is already in
            // targetValue before the comparison.
            withFrameNanos { }
            if (value != targetValue) {
                // 2.5% of the range width, such as 0.025 for a range of 0 to 1, is handed to
                // ThresholdFilteredFlow; the press is undone after that flow's first item.
                val threshold = (valueRange.endInclusive - valueRange.start) * 0.025f
                ThresholdFilteredFlow(snapshotFlow { valueAnimation.value }, this@DampedDragAnimation, threshold).first()
            }
            launch { pressProgressAnimation.animateTo(0f, pressProgressAnimationSpec) }
            launch { scaleXAnimation.animateTo(initialScale, scaleXAnimationSpec) }
            launch { scaleYAnimation.animateTo(initialScale, scaleYAnimationSpec) }
        }
    }

    /** Follows [value] (clamped to [valueRange]); suspends until the move ends or is replaced. */
    suspend fun updateValue(value: Float) {
        // Out-of-range values are clamped first, so 1.3 becomes 1 for a range of 0 to 1.
        animateToTarget(value.coerceIn(valueRange))
    }

    /** Moves to [value] as a press-and-release, as a tap does. */
    fun animateToValue(value: Float) {
        animationScope.launch {
            press()
            val target = value.coerceIn(valueRange)
            // Launched as a child, so release below starts at once and then waits for the value to
            // approach the target.
            launch { valueAnimation.animateTo(target, valueAnimationSpec) }
            if (velocity != 0f) launch { velocityAnimation.animateTo(0f, velocityAnimationSpec) }
            release()
        }
    }

    internal fun updateVelocity() {
        // Samples the current value with a wall-clock time, so it must be called after each value
        // change for the speed to follow.
        velocityTracker.addPosition(System.currentTimeMillis(), Offset(value, 0f))
        // The tracker measures value units per second, and dividing by the range width gives
        // ranges per second, so 400 over a range of 0 to 200 gives 2.
        val targetVelocity = velocityTracker.calculateVelocity().x / (valueRange.endInclusive - valueRange.start)
        animationScope.launch { velocityAnimation.animateTo(targetVelocity, velocityAnimationSpec) }
    }
}
