// Stand-in for the Android-only glass library (com.kyant.backdrop, com.kyant.shapes): the desktop
// build has no such package, so this file gives the app's glass calls a plain Compose drawing —
// the surface is clipped to its shape and filled, with no blur, lens or other shader effects.
package com.kyant.backdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.highlight.Highlight

/** Something glass can be drawn over; the stand-in samples nothing from it. */
interface Backdrop

/**
 * Receiver of the effects block. The effects are not drawn; a blur is noted, because with no
 * backdrop to blur the stand-in frosts the surface instead.
 */
class BackdropEffectScope(density: Density) : Density by density {
    internal var blurRadius = 0f
}

/** Raises a surface's alpha four-fold: the frost that stands in for a blurred backdrop. */
private val frost = Paint().apply {
    colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { this[3, 3] = 4f })
}

/**
 * highlight and shadow are accepted but never drawn in this stub. The library draws both around
 * the glass.
 */
fun Modifier.drawBackdrop(
    backdrop: Backdrop,
    shape: () -> Shape,
    effects: BackdropEffectScope.() -> Unit,
    highlight: (() -> Highlight?)? = null,
    shadow: (() -> Any?)? = null,
    layerBlock: (GraphicsLayerScope.() -> Unit)? = null,
    exportedBackdrop: LayerBackdrop? = null,
    onDrawSurface: (DrawScope.() -> Unit)? = null,
): Modifier {
    val layered = if (layerBlock != null) graphicsLayer(layerBlock) else this
    return layered.clip(shape()).drawBehind {
        val surface = onDrawSurface ?: return@drawBehind
        if (BackdropEffectScope(this).apply(effects).blurRadius <= 0f) return@drawBehind surface()
        // Glass tints are translucent because the real library blurs what lies behind; without
        // that blur the page would show through the text, so the surface is drawn frosted.
        drawContext.canvas.saveLayer(size.toRect(), frost)
        surface()
        drawContext.canvas.restore()
    }
}
