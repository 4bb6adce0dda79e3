/*
 * Moves the drag offset by dy instantly, without animating.
 */
package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun dragBy(drag: Animatable<Float, AnimationVector1D>, dy: Float) {
  // Clamped at zero: a value of 10 with dy -30 snaps to 0, not -20.
  drag.snapTo((drag.value + dy).coerceAtLeast(0f))
}
