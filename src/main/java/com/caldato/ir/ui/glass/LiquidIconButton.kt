/*
 * Round glass button of a fixed size, built like LiquidButton but always enabled. The lens scales
 * with size, and a press swells the glass by up to 8%. Press state flows from
 * highlight.gestureModifier into pressProgress, which both the glow and the layerBlock scale read.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.Shapes

/**
 * Round glass button of [size] with its [content] centred. [tint] fills it (an active or accent
 * button); otherwise [background] does, and with neither it is clear glass.
 */
@Composable
fun LiquidIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    tint: Color = Color.Unspecified,
    background: Color = Color.Unspecified,
    backdrop: Backdrop = LocalBackdrop.current,
    content: @Composable BoxScope.() -> Unit,
) {
    val animationScope = rememberCoroutineScope()
    // One highlight per scope, keeping press state across recomposition.
    val highlight = remember(animationScope) { InteractiveHighlight(animationScope) }
    // tint takes precedence over background; with neither specified the fill is transparent.
    val fill = tint.takeOrElse { background.takeOrElse { Color.Transparent } }
    // Size is set first, so the glass, glow and click area all match it. A 44dp button gets a lens
    // of 11dp and 22dp and, fully pressed, looks about 47.5dp across.
    Box(
        modifier
            .size(size)
            .drawBackdrop(
                backdrop = backdrop,
                shape = { Shapes.pill },
                effects = {
                    vibrancy()
                    blur(2.dp.toPx())
                    lens(size.toPx() / 4f, size.toPx() / 2f)
                },
                layerBlock = {
                    val s = 1f + 0.08f * highlight.pressProgress
                    scaleX = s
                    scaleY = s
                },
                onDrawSurface = { drawRect(fill) },
            )
            .then(highlight.modifier)
            .then(highlight.gestureModifier)
            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
