package com.caldato.ir.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.Shapes
import com.caldato.ir.ui.Theme

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * Glass panel pinned to the bottom of the parent box, drawn over [backdrop] with vibrancy,
 * blur and lens effects and the theme's sheet tint. The panel exports its own layer backdrop
 * to [content] through [LocalBackdrop]. Dragging the panel vertically moves it; releasing it
 * either dismisses it or lets it settle back. [topRadius] rounds the top corners; [slug] is
 * accepted from the callers and not drawn by the plain stand-in.
 */
@Composable
fun BoxScope.GlassBottomSheet(
    backdrop: Backdrop,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 600.dp,
    blurRadius: Dp = 6.dp,
    topRadius: Dp = 44.dp,
    slug: Dp = 3.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = Theme.colors
    val panelBackdrop = rememberLayerBackdrop()
    val scope = rememberCoroutineScope()
    // Holds the drag offset in pixels. It starts at 0, which is the resting position above the
    // bottom padding.
    val panelOffset = remember { Animatable(0f) }
    // The top corners take [topRadius]; the bottom corners keep the sheet's own 44dp.
    val shape: Shape = remember(topRadius) {
        if (topRadius == 44.dp) Shapes.sheet
        else RoundedCornerShape(topStart = topRadius, topEnd = topRadius, bottomEnd = 44.dp, bottomStart = 44.dp)
    }

    // The order of modifiers matters. Padding and width limits come before offset, so the drag
    // moves the whole sized panel. drawBackdrop comes after offset, so the glass effect is drawn
    // where the panel currently is.
    val surfaceModifier =
        modifier
            .align(Alignment.BottomCenter)
            .safeDrawingPadding()
            .padding(8.dp)
            .widthIn(max = maxWidth)
            .fillMaxWidth()
            .offset { IntOffset(0, panelOffset.value.roundToInt()) }
            .pointerInput(Unit) {
                // Offsets are in pixels and positive means downward, so dragging down moves the
                // panel down. The offset is clamped at zero, so the panel never rises above its
                // resting place.
                detectVerticalDragGestures(
                    onDragEnd = {
                        // Past 140dp the sheet is dismissed; either way it springs back to rest.
                        scope.launch { settleDrag(panelOffset, this@pointerInput, onDismiss) }
                    },
                    onDragCancel = { scope.launch { resetDrag(panelOffset) } },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        scope.launch { dragBy(panelOffset, dragAmount) }
                    },
                )
            }
            .drawBackdrop(
                backdrop = backdrop,
                shape = { shape },
                effects = {
                    vibrancy()
                    blur(blurRadius.toPx())
                    lens(refractionHeight = 24.dp.toPx(), refractionAmount = 48.dp.toPx(), depthEffect = true)
                },
                exportedBackdrop = panelBackdrop,
                onDrawSurface = { drawRect(palette.sheetTint) },
            )

    Column(
        modifier = surfaceModifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Content reads LocalBackdrop and gets this panel's exported layer rather than the outer
        // backdrop, so nested glass elements refract the sheet itself.
        CompositionLocalProvider(LocalBackdrop provides panelBackdrop) { content() }
    }
}
