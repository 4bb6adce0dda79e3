/*
 * Animates valueAnimation to targetValue with valueAnimationSpec, calling updateVelocity on every
 * animation frame.
 */
package com.caldato.ir.ui.glass

internal suspend fun DampedDragAnimation.animateToTarget(targetValue: Float) {
  valueAnimation.animateTo(targetValue, valueAnimationSpec) { updateVelocity() }
}
