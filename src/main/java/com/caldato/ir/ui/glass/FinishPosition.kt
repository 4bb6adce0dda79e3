/*
 * Suspends while the highlight position animates back to startPosition with positionAnimationSpec.
 */
package com.caldato.ir.ui.glass

internal suspend fun InteractiveHighlight.finishPosition() {
    positionAnimation.animateTo(startPosition, positionAnimationSpec)
}
