package com.caldato.ir.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.emptyBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.shapes.Capsule

/**
 * Default is an empty backdrop, so glass drawn outside any provider samples nothing until a real
 * backdrop is provided.
 */
val LocalBackdrop = staticCompositionLocalOf<Backdrop> { emptyBackdrop() }

// Glass effect over [backdrop]: vibrancy, blur by [blurRadius], a lens with
// refraction height [refraction] and amount twice that, then a [tint] fill.
fun Modifier.liquidGlass(
    backdrop: Backdrop,
    tint: Color,
    shape: Shape = Capsule(),
    blurRadius: Dp = 4.dp,
    refraction: Dp = 16.dp,
): Modifier =
    drawBackdrop(
        backdrop = backdrop,
        shape = { shape },
        effects = {
            vibrancy()
            blur(blurRadius.toPx())
            lens(
                refractionHeight = refraction.toPx(),
                refractionAmount = (refraction * 2).toPx(),
            )
        },
        onDrawSurface = { drawRect(tint) },
    )

/**
 * Fills the whole available space with the theme background, so it is meant to sit behind page
 * content as the base layer.
 */
@Composable
fun PageBackground(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().background(Theme.colors.background))
}

// Width at or above which the layout counts as wide.
val WideBreakpoint = 900.dp

// Whether the current layout is wide (see [WideBreakpoint]).
val LocalWide = staticCompositionLocalOf { false }

// Glass card: the backdrop in scope ([LocalBackdrop]) is drawn through the card
// with vibrancy, blur and a refraction lens, then tinted with the card tint.
// The card exports its own layer backdrop, which is provided to its content.
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Captured here because onDrawSurface runs in a draw scope, where composable theme reads are
    // not available.
    val c = Theme.colors
    // Remembered so the exported layer survives recomposition; nested glass inside this card
    // samples it instead of the page behind.
    val cardBackdrop = rememberLayerBackdrop()
    // Read before the provider below replaces it, so the card samples its parent's backdrop, not
    // its own exported layer.
    val backdrop = LocalBackdrop.current
    // Content is laid out from the top; callers add spacing themselves.
    Column(
        modifier
            .drawBackdrop(
                backdrop = backdrop,
                shape = { Shapes.card },
                effects = {
                    vibrancy()
                    blur(8.dp.toPx())
                    lens(
                        refractionHeight = 16.dp.toPx(),
                        refractionAmount = 32.dp.toPx(),
                    )
                },
                shadow = null,
                exportedBackdrop = cardBackdrop,
                onDrawSurface = { drawRect(c.cardTint) },
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        // Nested glass elements sample the card's own layer.
        CompositionLocalProvider(LocalBackdrop provides cardBackdrop) { content() }
    }
}

// Provides [backdrop] to descendants as [LocalBackdrop].
@Composable
fun ProvideBackdrop(backdrop: Backdrop, content: @Composable () -> Unit) {
    // Static local: changing [backdrop] recomposes the whole subtree rather than only the readers.
    CompositionLocalProvider(LocalBackdrop provides backdrop, content = content)
}
