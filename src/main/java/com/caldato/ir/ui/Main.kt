/*
 * Starts a Compose desktop application with one window titled Caldato showing App; closing the
 * window ends the application.
 */
package com.caldato.ir.ui

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Caldato") { App() }
}
