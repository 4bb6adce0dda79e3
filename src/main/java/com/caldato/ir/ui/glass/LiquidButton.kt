/*
 * Capsule button that stacks glass, glow and click on one Row. drawBackdrop draws the blurred,
 * lensed backdrop with a colour fill. Its layerBlock reads highlight.pressProgress, so the same
 * press state that drives the glow also scales the glass. When disabled, the highlight modifiers
 * are left off, the clickable is disabled and the layer is drawn at half alpha.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
 * Capsule glass button over [backdrop]. [containerColor] fills it (an accent button);
 * otherwise [fallbackColor] does, and with neither it is clear glass. A press grows the capsule
 * slightly and lights it from the pointer.
 */
@Composable
fun LiquidButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = Color.Unspecified,
    fallbackColor: Color = Color.Unspecified,
    minHeight: Dp = 48.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
    backdrop: Backdrop = LocalBackdrop.current,
    content: @Composable RowScope.() -> Unit,
) {
    val animationScope = rememberCoroutineScope()
    // Remembered per scope, so press state survives recomposition.
    val highlight = remember(animationScope) { InteractiveHighlight(animationScope) }
    // The first specified colour wins: containerColor red with fallbackColor grey gives red; both
    // unspecified gives transparent.
    val fill = containerColor.takeOrElse { fallbackColor.takeOrElse { Color.Transparent } }
    // The highlight comes before the clickable. Because it watches on the Initial pass without
    // consuming, the click still fires. The press scale touches only the drawn layer: at full
    // progress, a 100 px capsule looks 104 px wide while layout stays unchanged.
    Row(
        modifier
            .drawBackdrop(
                backdrop = backdrop,
                shape = { Shapes.pill },
                effects = {
                    vibrancy()
                    blur(2.dp.toPx())
                    lens(12.dp.toPx(), 24.dp.toPx())
                },
                layerBlock = {
                    val s = 1f + 0.04f * highlight.pressProgress
                    scaleX = s
                    scaleY = s
                    alpha = if (enabled) 1f else 0.5f
                },
                onDrawSurface = { drawRect(fill) },
            )
            .then(if (enabled) highlight.modifier.then(highlight.gestureModifier) else Modifier)
            .clickable(interactionSource = null, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = minHeight)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
