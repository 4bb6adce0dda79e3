package com.caldato.ir.ui

/**
 * Navigation callbacks: [open] goes to a browse route, [back] returns, if available.
 */
class Nav(
    val open: (BrowseRoute) -> Unit,
    val back: (() -> Unit)?,
)
