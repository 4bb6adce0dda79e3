/*
 * Suspends while the highlight position animates back to startPosition with positionAnimationSpec.
 */
package com.caldato.ir.ui.glass

internal suspend fun InteractiveHighlight.cancelPosition() {
    positionAnimation.animateTo(startPosition, positionAnimationSpec)
}
