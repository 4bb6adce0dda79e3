/*
 * Describes one dialog button: its label, click callback, and whether it is primary or
 * destructive.
 */
package com.caldato.ir.ui.glass

class DialogAction(
  val label: String,
  val primary: Boolean = false,
  val destructive: Boolean = false,
  val onClick: () -> Unit = {},
)
