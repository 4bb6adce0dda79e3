package com.caldato.ir.ui.glass

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

/** Cancellable sync of the internal [fraction] into the damped drag animation. */
internal suspend fun syncFraction(fraction: MutableFloatState, dampedDragAnimation: DampedDragAnimation) {
    // collectLatest cancels an unfinished update when a newer fraction arrives, so only the latest
    // value reaches the animation.
    snapshotFlow { fraction.floatValue }.collectLatest { value ->
        dampedDragAnimation.updateValue(value)
    }
}
