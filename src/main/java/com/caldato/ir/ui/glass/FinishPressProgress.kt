/*
 * Suspends while press progress animates down to 0f with pressProgressAnimationSpec.
 */
package com.caldato.ir.ui.glass

internal suspend fun InteractiveHighlight.finishPressProgress() {
    pressProgressAnimation.animateTo(0f, pressProgressAnimationSpec)
}
