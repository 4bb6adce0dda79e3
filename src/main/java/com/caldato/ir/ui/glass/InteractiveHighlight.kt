/*
 * Draws a soft glow that follows one pointer press on a control and grows and fades with it. On
 * each press, gestureModifier stores the down point in startPosition, springs
 * pressProgressAnimation toward 1 and snaps positionAnimation to that point. Later moves re-target
 * the position, and a release or a lost pointer hands off to finish or cancel routines launched in
 * animationScope. The draw modifier reads the same two Animatables every frame, so the glow only
 * appears where gestureModifier of the same instance is also attached.
 */
package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The press glow of a glass control. [gestureModifier] watches presses without consuming them, so
 * the control's own click handling still runs; [modifier] draws a plain translucent glow at the
 * pointer (mapped through [position]) that grows and fades with [pressProgress].
 */
internal class InteractiveHighlight(
    val animationScope: CoroutineScope,
    val position: (size: Size, offset: Offset) -> Offset = { _, offset -> offset },
) {
    // Spring with damping ratio 0.5 and stiffness 300, so the press progress overshoots a little
    // before settling; 0.001 is where it counts as finished.
    val pressProgressAnimationSpec: AnimationSpec<Float> = spring(0.5f, 300f, 0.001f)
    val positionAnimationSpec: AnimationSpec<Offset> = spring(0.5f, 300f, Offset.VisibilityThreshold)

    // Starts at 0, so nothing is drawn before the first press.
    val pressProgressAnimation = Animatable(0f, 0.001f)
    // Pointer position in the gesture node's local pixels, animated so the glow can trail the
    // finger.
    val positionAnimation = Animatable(Offset.Zero, Offset.VectorConverter, Offset.VisibilityThreshold)

    // Down point of the current press, overwritten on every new press.
    var startPosition = Offset.Zero

    val pressProgress: Float get() = pressProgressAnimation.value
    // Pointer travel since the press began, e.g. down at (10, 20) and now at (40, 20) gives (30,
    // 0).
    val offset: Offset get() = positionAnimation.value - startPosition

    // Content is drawn first, so the glow lies on top of it.
    val modifier: Modifier = Modifier.drawWithContent {
        drawContent()
        // Read once so that the radius and the alpha use the same frame's value.
        val progress = pressProgress
        if (progress > 0f) {
            val center = position(size, positionAnimation.value)
            // The radius scales with the longer side: a 200×48 px node at progress 0.5 gets radius
            // 100 and alpha 0.15.
            val radius = size.maxDimension * progress
            // Skips drawing on a zero-sized node.
            if (radius > 0f) {
                drawCircle(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.3f * progress), Color.Transparent),
                        center = center,
                        radius = radius,
                    ),
                    radius = radius,
                    center = center,
                )
            }
        }
    }

    // Keyed on animationScope, so the gesture loop restarts if the scope changes.
    val gestureModifier: Modifier = Modifier.pointerInput(animationScope) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false sees the press before children and
            // the control's clickable do. Nothing here consumes events, so clicks still reach
            // them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            startPosition = down.position
            // Launched in animationScope rather than the pointer coroutine, so the animations keep
            // running after this gesture ends.
            animationScope.launch {
                launch { pressProgressAnimation.animateTo(1f, pressProgressAnimationSpec) }
                // snapTo jumps without animating, so the glow starts right under the finger.
                launch { positionAnimation.snapTo(startPosition) }
            }
            while (true) {
                // Follows only the first pointer, by id; other fingers are ignored.
                val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id }
                // A null change means the tracked pointer vanished from the event; both cases end
                // the gesture.
                if (change == null || !change.pressed) {
                    // A real lift goes to the finish routine; a vanished pointer, or one no longer
                    // pressed without an up change, goes to the cancel routine.
                    if (change != null && change.changedToUp()) animationScope.launchFinishAnimations(this@InteractiveHighlight)
                    else animationScope.launchCancelAnimations(this@InteractiveHighlight)
                    break
                }
                // Events without movement leave the position alone.
                if (change.position != change.previousPosition) {
                    animationScope.launch { snapPositionToChange(change) }
                }
            }
        }
    }
}
