package com.caldato.ir.ui.glass

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Record every press point and flag secondary buttons. Initial-pass
// observation; only a secondary press is consumed.
internal suspend fun AwaitPointerEventScope.trackAnchorPress(
    tracker: AnchorTracker,
    onSecondaryClick: ((Rect) -> Unit)?,
) {
    while (true) {
        // The Initial pass runs before children's Main-pass handlers, so the press point is
        // recorded even when a child consumes the press.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        if (e.type == PointerEventType.Press) {
            // A press event with no changes is skipped, leaving the tracker unchanged.
            val change = e.changes.firstOrNull() ?: continue
            tracker.lastPress = change.position
            // Secondary (right) click opens the menu at the tracked press point.
            if (onSecondaryClick != null && e.buttons.isSecondaryPressed) {
                // Consumed first so children do not also handle the right click.
                change.consume()
                onSecondaryClick(tracker.pressPoint())
            }
        }
    }
}
