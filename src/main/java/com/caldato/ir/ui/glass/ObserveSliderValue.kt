package com.caldato.ir.ui.glass

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Syncs the damped-drag animation to external [value] changes. Runs until
 * cancelled with the caller.
 */
internal suspend fun observeSliderValue(
  value: () -> Float,
  dampedDragAnimation: DampedDragAnimation,
) {
  // collectLatest drops stale values, and the check skips calling updateValue when the animation
  // already targets v.
  snapshotFlow { value() }.collectLatest { v ->
    if (dampedDragAnimation.targetValue != v) dampedDragAnimation.updateValue(v)
  }
}
