/*
 * Starts the press-progress and position cancel animations in two separate coroutines, so both run
 * at once and this returns without waiting.
 */
package com.caldato.ir.ui.glass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchCancelAnimations(highlight: InteractiveHighlight) {
    launch { highlight.cancelPressProgress() }
    launch { highlight.cancelPosition() }
}
