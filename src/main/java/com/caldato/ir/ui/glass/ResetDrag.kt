/*
 * Springs the drag offset back to zero with Animatable's default spring, suspending until done.
 */
package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetDrag(drag: Animatable<Float, AnimationVector1D>) {
  drag.animateTo(0f)
}
