/*
 * Drives the toggle's fraction and damped animation from a selection lambda, reacting each time
 * its snapshot-read result changes.
 */
package com.caldato.ir.ui.glass

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/** Cancellable sync of the controlled [selected] flag into the damped drag animation. */
internal suspend fun syncSelection(
    selected: () -> Boolean,
    dampedDragAnimation: DampedDragAnimation,
    fraction: MutableFloatState,
) {
    snapshotFlow { selected() }.collectLatest { isSelected ->
        val target = if (isSelected) 1f else 0f
        // When the fraction already matches, as with 1f and selected true, neither the fraction is
        // written nor an animation started.
        if (target != fraction.floatValue) {
            fraction.floatValue = target
            dampedDragAnimation.animateToValue(target)
        }
    }
}
