/*
 * Keeps one AppState, created on first use and then shared.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.AppState

object AppHolder {
    val state by lazy { AppState() }
}
