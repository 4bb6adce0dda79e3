/*
 * Defines four library filters, each paired with a fixed label string.
 */
package com.caldato.ir.ui

internal enum class LibraryFilter(val label: String) {
    All("All"),
    Device("On This Device"),
    Downloaded("Downloaded"),
    Cloud("Telegram");

}
