package com.caldato.ir.ui.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/**
 * Tracks an on-screen anchor (in Compose root coordinates) and the
 * last press point.
 */
internal class AnchorTracker {
    var coordinates: LayoutCoordinates? = null
    var lastPress: Offset = Offset.Zero

    /**
     * A detached node has no valid root position, so this falls back to Rect.Zero rather than
     * calling boundsInRoot on it.
     */
    fun bounds(): Rect = coordinates?.takeIf { it.isAttached }?.boundsInRoot() ?: Rect.Zero

    fun pressPoint(): Rect {
        val c = coordinates?.takeIf { it.isAttached } ?: return Rect.Zero
        // lastPress is local to the anchor; mapping at read time tracks later moves.
        val p = c.localToRoot(lastPress)
        // Zero-size rect so the press point can serve where an anchor Rect is expected.
        return Rect(p, p)
    }
}
