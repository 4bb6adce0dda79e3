/*
 * Sets the highlight position straight to the pointer change's position through snapTo, which
 * takes no animation spec.
 */
package com.caldato.ir.ui.glass

import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun InteractiveHighlight.snapPositionToChange(change: PointerInputChange) {
    positionAnimation.snapTo(change.position)
}
