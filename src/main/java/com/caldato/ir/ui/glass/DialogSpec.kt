/*
 * Bundles a dialog's title, optional message and its ordered list of actions.
 */
package com.caldato.ir.ui.glass

class DialogSpec(
  val title: String,
  val message: String? = null,
  val actions: List<DialogAction>,
)
