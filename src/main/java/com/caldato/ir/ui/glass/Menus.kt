/*
 * Holds at most one menu spec in Compose state: show replaces any current spec, and dismiss clears
 * it.
 */
package com.caldato.ir.ui.glass

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Imperative handle for showing/dismissing the sheet. */
@Stable
class Menus {
    var current: MenuSpec? by mutableStateOf(null); private set

    fun show(spec: MenuSpec) { current = spec }
    fun dismiss() { current = null }
}
