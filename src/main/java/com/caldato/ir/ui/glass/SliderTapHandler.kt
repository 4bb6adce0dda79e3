/*
 * Turns a tap on a slider track into a slider value, then animates to it and reports it to both
 * callbacks; the position is measured from the range start in LTR and from its end in RTL.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.ClosedFloatingPointRange

/** Tap (via [detectTapGestures]) maps the x-position within the track to a
 * value in [valueRange] (RTL-aware) and animates there. */
class SliderTapHandler(
  private val enabled: Boolean,
  private val valueRange: ClosedFloatingPointRange<Float>,
  private val trackWidth: Int,
  private val isLtr: Boolean,
  private val dampedDragAnimation: DampedDragAnimation,
  private val onValueChange: (Float) -> Unit,
  private val onValueChangeFinished: (Float) -> Unit,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // When disabled, no tap detection is started, so taps have no effect on the value.
    if (!enabled) return
    // Example with range 0..10, trackWidth 200 and a tap at x = 50: distance is 10 × 0.25 = 2.5,
    // giving 2.5 in LTR and 7.5 in RTL; coerceIn clamps taps that fall outside the track.
    detectTapGestures(
      onTap = { position ->
        val width = valueRange.endInclusive - valueRange.start
        val distance = width * (position.x / trackWidth)
        val targetValue =
          (if (isLtr) valueRange.start + distance else valueRange.endInclusive - distance)
        val adjusted = targetValue.coerceIn(valueRange)
        dampedDragAnimation.animateToValue(adjusted)
        onValueChange(adjusted)
        onValueChangeFinished(adjusted)
      },
    )
  }
}
