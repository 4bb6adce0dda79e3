// Stand-in for the Android-only glass library (com.kyant.backdrop, com.kyant.shapes): the desktop
// build has no such package, so this file gives the app's glass calls a plain Compose drawing —
// the surface is clipped to its shape and filled, with no blur, lens or other shader effects.
package com.kyant.backdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.highlight.Highlight

/** Something glass can be drawn over; the stand-in samples nothing from it. */
interface Backdrop

/** Receiver of the effects block; the effects are accepted and not drawn. */
class BackdropEffectScope(density: Density) : Density by density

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
        BackdropEffectScope(this).effects()
        onDrawSurface?.invoke(this)
    }
}
