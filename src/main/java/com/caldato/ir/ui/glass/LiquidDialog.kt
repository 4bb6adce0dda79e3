package com.caldato.ir.ui.glass

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.PlatformBackHandler
import com.caldato.ir.ui.Shapes
import com.caldato.ir.ui.Theme
import com.caldato.ir.ui.accent

val LocalDialogs = staticCompositionLocalOf { Dialogs() }

/** Full-screen dialog surface: a dim scrim + a Liquid-Glass card (backdrop refraction), or
 *  nothing when closed. Open/closed animates — the scrim fades and the card scales and fades in.
 *  The last spec is retained while closing so content doesn't vanish mid-exit. */
@Composable
fun LiquidDialogHost(dialogs: Dialogs, backdrop: Backdrop) {
    val c = Theme.colors
    val spec = dialogs.current
    // Keep the most recent spec alive while the exit animation runs.
    var last by remember { mutableStateOf<DialogSpec?>(null) }
    // last is only ever overwritten with a non-null spec, never cleared, so after close it keeps
    // the previous title, message and actions for the exit animation.
    if (spec != null) last = spec
    val visible = spec != null
    // The spring with dampingRatio 0.8 can overshoot 1f slightly, so p is not bounded to 0..1; the
    // layer block clamps alpha but lets scale follow the overshoot.
    val p by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f, visibilityThreshold = 0.001f),
    )

    // Back only dismisses while a spec is showing; during the exit animation it is no longer
    // intercepted.
    PlatformBackHandler(visible) { dialogs.dismiss() }

    // Scrim — tap outside to dismiss.
    AnimatedVisibility(visible, enter = fadeIn(tween(180)), exit = fadeOut(tween(160))) {
        Box(
            Modifier
                .fillMaxSize()
                .background(c.dim)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { dialogs.dismiss() }
        )
    }

    val sp = last ?: return
    // The scrim's AnimatedVisibility is composed above this guard, so it still runs its own
    // fade-out after the card returns early. The card stays composed until the spring settles near
    // 0 (threshold 0.001) with no spec present; reopening mid-exit sets visible again and skips
    // this return.
    if (p <= 0.001f && !visible) return // fully closed and animation done

    // Each dialog instance exports its own layer backdrop as the refraction source for its contents.
    val dialogBackdrop = rememberLayerBackdrop()
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
        // Padding is applied before drawBackdrop, so the 32dp margin sits outside the glass shape
        // and the card itself is at most 420dp minus 64dp of margin wide.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .padding(32.dp)
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { Shapes.dialog },
                    effects = {
                        if (c.dark) {
                            // Dark theme keeps brightness at 0 and uses a lighter 4dp blur; light
                            // theme below lifts brightness by 0.2 and doubles the blur to 8dp.
                            // Both use the same lens sizes.
                            colorControls(brightness = 0f, saturation = 1.5f)
                            blur(4.dp.toPx())
                            lens(24.dp.toPx(), 48.dp.toPx(), true)
                        } else {
                            colorControls(brightness = 0.2f, saturation = 1.5f)
                            blur(8.dp.toPx())
                            lens(24.dp.toPx(), 48.dp.toPx(), true)
                        }
                    },
                    highlight = { Highlight.plain },
                    // Opening animation: scale up from 90% and fade in.
                    layerBlock = {
                        val s = 0.9f + 0.1f * p
                        scaleX = s
                        scaleY = s
                        alpha = p.coerceIn(0f, 1f)
                    },
                    exportedBackdrop = dialogBackdrop,
                    onDrawSurface = { drawRect(c.dialogTint) },  // tint drawn on the surface
                )
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { } // swallow card taps
                .fillMaxWidth()
        ) {
            Text(
                sp.title,
                modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 8.dp),
                color = c.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null message omits the text entirely, so the buttons sit directly under the
            // title's 8dp bottom padding.
            sp.message?.let {
                Text(
                    it,
                    color = c.text.copy(alpha = 0.68f),
                    fontSize = 15.sp,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .then(if (c.dark) Modifier.graphicsLayer(blendMode = BlendMode.Plus) else Modifier)
                        .padding(horizontal = 28.dp, vertical = 4.dp),
                )
            }
            // Buttons are liquid-glass too, sampling the dialog's own layer as their backdrop.
            CompositionLocalProvider(LocalBackdrop provides dialogBackdrop) {
                val actions = sp.actions
                    // Every button dismisses before running its own onClick, so onClick sees the
                    // dialog already closed and may open a new dialog without it being dismissed
                    // right away. A tap on the closing card, with no dialog current, runs nothing.
                    val btn: @Composable (DialogAction, Modifier) -> Unit = { a, m ->
                        LiquidButton(
                            { if (dialogs.current != null) { dialogs.dismiss(); a.onClick() } },
                            m,
                            containerColor = if (a.primary) accent else Color.Unspecified,
                            fallbackColor = if (a.primary) Color.Unspecified else c.dialogTint.copy(alpha = 0.4f),
                        ) {
                            Text(
                                a.label,
                                color = if (a.primary) Color.White else if (a.destructive) accent else c.text,
                                fontSize = 16.sp,
                                fontWeight = if (a.primary || a.destructive) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                    // Up to two actions sit side-by-side; 3+ stack full-width.
                    if (actions.size <= 2) {
                        // Each button takes an equal share of the row width.
                        Row(
                            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // With a single action, weight(1f) makes it span the whole row.
                            actions.forEach { btn(it, Modifier.weight(1f)) }
                        }
                    } else {
                        Column(
                            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) { actions.forEach { btn(it, Modifier.fillMaxWidth()) } }
                    }
            }
        }
    }
}
