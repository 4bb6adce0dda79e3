package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Dismisses the sheet when it was dragged far enough, then springs it back.
internal suspend fun settleDrag(
  drag: Animatable<Float, AnimationVector1D>,
  scope: PointerInputScope,
  onDismiss: () -> Unit,
) {
  // Converted with the scope's density, so the 140dp distance needs more pixels on denser screens.
  val dismissThresholdPx = with(scope) { 140.dp.toPx() }
  // Strictly greater: a drag of exactly the threshold does not dismiss. Spring-back runs either
  // way.
  if (drag.value > dismissThresholdPx) onDismiss()
  drag.animateTo(0f)
}
