/*
 * Loops over pointer events until cancelled, testing each press against the search box's current
 * bounds.
 */
package com.caldato.ir.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates

import com.caldato.ir.ui.glass.AnchorTracker

/**
 * Clears focus whenever a press lands outside the search box.
 */
internal suspend fun AwaitPointerEventScope.awaitOutsideTap(
    searchBox: AnchorTracker,
    focusManager: FocusManager,
    rootCoords: MutableState<LayoutCoordinates?>,
) {
    while (true) {
        // The Initial pass sees presses before child composables consume them.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type != PointerEventType.Press) continue
        // Only the first pointer is used, and events with no changes are skipped.
        val pos = e.changes.firstOrNull()?.position ?: continue
        val coords = rootCoords.value
        // Does nothing while the root coordinates are unset or detached; the position is mapped to
        // root space before the bounds test.
        if (coords?.isAttached == true && !searchBox.bounds().contains(coords.localToRoot(pos))) {
            focusManager.clearFocus()
        }
    }
}
