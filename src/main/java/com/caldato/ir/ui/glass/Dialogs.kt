/*
 * Holds at most one dialog as Compose state, so readers recompose whenever show or dismiss changes
 * it.
 */
package com.caldato.ir.ui.glass

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class Dialogs {
  /**
   * Null means no dialog is shown; a second show replaces the first.
   */
  var current by mutableStateOf<DialogSpec?>(null)
    private set

  fun show(spec: DialogSpec) { current = spec }
  fun dismiss() { current = null }
}
