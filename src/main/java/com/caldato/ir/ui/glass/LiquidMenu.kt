/*
 * Shows a popup menu as a blurred, lens-distorted glass panel placed next to an anchor rectangle.
 * menuAnchor stores a composable's layout coordinates in an AnchorTracker and hands
 * secondary-button presses to a callback as rects. LiquidMenuHost reads the open MenuSpec from
 * Menus and animates a 0–1 progress toward open or closed. It draws a dismissing scrim and places
 * the panel inside the safe-drawing insets, below or above the anchor. MenuRow draws each flat
 * item; the host remembers the last spec so the closing animation still has content to draw.
 */
package com.caldato.ir.ui.glass

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.shapes.RoundedRectangle
import com.caldato.ir.ui.LocalBackdrop
import com.caldato.ir.ui.PlatformBackHandler
import com.caldato.ir.ui.Theme
import com.caldato.ir.ui.accent

/**
 * Static local: without a provider each lookup falls back to a fresh Menus(), and replacing the
 * provided value recomposes the whole subtree under it.
 */
val LocalMenus: ProvidableCompositionLocal<Menus> = staticCompositionLocalOf { Menus() }

/**
 * Hoisted so recompositions reuse the same shapes; MenuShape bounds the glass panel, ItemShape
 * clips each row's highlight fill.
 */
private val MenuShape = RoundedRectangle(26.dp)
private val ItemShape = RoundedRectangle(16.dp)

/**
 * Records this composable's coordinates in [tracker]. A secondary-button press is
 * consumed and reported to [onSecondaryClick] as a zero-size rect at the pointer.
 */
internal fun Modifier.menuAnchor(tracker: AnchorTracker, onSecondaryClick: ((Rect) -> Unit)? = null): Modifier =
    this
        .onGloballyPositioned { tracker.coordinates = it }
        // Primary clicks pass through to other handlers; the press point is reported in root
        // coordinates, a zero-size rect the host treats as a point anchor.
        .pointerInput(tracker, onSecondaryClick) {
            // Keyed on both arguments, so a new tracker or callback restarts the pointer coroutine
            // rather than keeping stale references.
            awaitPointerEventScope { trackAnchorPress(tracker, onSecondaryClick) }
        }

/**
 * Renders the open menu as a liquid-glass surface floating at its anchor.
 */
@Composable
fun LiquidMenuHost(menus: Menus, backdrop: Backdrop) {
    val colors = Theme.colors
    // A null spec means no menu is open.
    val spec = menus.current
    // retain the last spec until the exit animation finishes
    val last = remember { mutableStateOf<MenuSpec?>(null) }
    // Runs on every composition with an open spec; once the spec turns null, last still holds the
    // previous one, so the panel can fade out with its old contents.
    if (spec != null) last.value = spec
    val visible = spec != null
    // Damping 0.75 lets progress overshoot 1 briefly, so alpha is clamped in layerBlock. The scale
    // 0.6 + 0.4 × progress goes 0.6 → 0.8 → 1.0 for progress 0 → 0.5 → 1. The 0.001 threshold
    // matches the cutoff used below.
    val progress by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 600f, visibilityThreshold = 0.001f),
    )
    // Enabled only while a menu is open, so the back gesture falls through to other handlers
    // during the exit animation.
    PlatformBackHandler(visible) { menus.dismiss() }

    // full-canvas scrim that swallows outside clicks and dismisses the menu
    if (visible) {
        // Emitted before the Layout, so it sits beneath the panel. It has no background and is
        // dropped as soon as the spec is null, so clicks reach the screen during the exit
        // animation.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(menus) {
                    awaitPointerEventScope { dismissOnPress(menus) }
                },
        )
    }

    // Nothing has ever been opened, so there is nothing to draw.
    val shown = last.value ?: return
    // Once the closing spring settles, the panel leaves composition; last is kept until the next
    // open replaces it.
    if (progress <= 0.001f && !visible) return

    // position of this host in the root, used to map the anchor into host coordinates
    var windowOrigin by remember { mutableStateOf(Offset.Zero) }
    // scale pivot as a fraction of the menu's own size, updated on placement
    var origin by remember { mutableStateOf(TransformOrigin(0.5f, 0f)) }
    val insets = WindowInsets.safeDrawing
    // Filled by the panel's drawBackdrop through exportedBackdrop, so custom content can draw
    // glass against the menu surface instead of the screen.
    val menuBackdrop = rememberLayerBackdrop()

    // Fills the host and measures its single child unconstrained from below, then places it by
    // hand, because the position depends on the anchor and the measured size.
    Layout(
        content = {
            Column(
                Modifier
                    .then(if (shown.compact) Modifier else Modifier.width(shown.width))
                    .drawBackdrop(
                        backdrop = backdrop,
                        shape = { MenuShape },
                        effects = {
                            colorControls(brightness = if (colors.dark) 0f else 0.2f, saturation = 1.5f)
                            blur(if (colors.dark) 3.dp.toPx() else 6.dp.toPx())
                            lens(16.dp.toPx(), 32.dp.toPx(), true)
                        },
                        highlight = { Highlight.plain },
                        // open/close morph: scale and fade grow out of the anchor
                        layerBlock = {
                            val s = 0.6f + 0.4f * progress
                            scaleX = s
                            scaleY = s
                            alpha = progress.coerceIn(0f, 1f)
                            transformOrigin = origin
                        },
                        exportedBackdrop = menuBackdrop,
                        onDrawSurface = { drawRect(colors.dialogTint) },
                    )
                    .heightIn(max = 520.dp)
                    .then(if (shown.content == null) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(6.dp),
            ) {
                // title header with optional subtitle and a separator below
                shown.title?.let { title ->
                    Column(Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 6.dp)) {
                        // Single-line title, ellipsized; the subtitle below is skipped when blank
                        // and capped at two lines.
                        Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        shown.subtitle?.takeIf { it.isNotBlank() }?.let {
                            Text(it, fontSize = 12.sp, color = colors.secondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // Hairline separator, inset 10dp, drawn only when a title exists.
                    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp).height(0.5.dp).background(colors.separator))
                }
                // custom content replaces the flat items and sees the menu surface as its backdrop
                shown.content?.let { block ->
                    CompositionLocalProvider(LocalBackdrop provides menuBackdrop) { block() }
                } ?: shown.items.forEach { item ->
                    MenuRow(item) { if (menus.current != null) { menus.dismiss(); item.onClick() } }
                }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { windowOrigin = it.positionInRoot() },
    ) { measurables, constraints ->
        val placeable = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
        // Margin and gap are rounded to whole pixels because placement uses ints.
        val margin = 8.dp.roundToPx()
        val gap = shown.gap.roundToPx()
        val minX = insets.getLeft(this, layoutDirection) + margin
        // E.g. maxWidth 1080, right inset 0, margin 21px and width 600 give maxX = 459; the same
        // scheme yields maxY.
        val maxX = constraints.maxWidth - insets.getRight(this, layoutDirection) - margin - placeable.width
        val minY = insets.getTop(this) + margin
        val maxY = constraints.maxHeight - insets.getBottom(this) - margin - placeable.height
        // anchor arrives in root coordinates; map it into this host
        val anchor = shown.anchor.translate(-windowOrigin)
        // a zero-width anchor (click point) or a centered menu centers on the anchor,
        // otherwise the menu's right edge aligns with the anchor's right edge
        val isPoint = anchor.width <= 0f
        // E.g. anchor.right 1000 and width 600 give 400; a point anchor at x = 300 gives 0, which
        // the next line clamps to minX.
        val wantX = if (!isPoint && !shown.centered) anchor.right - placeable.width else anchor.center.x - placeable.width / 2f
        // maxOf keeps the range non-empty (coerceIn throws when min > max); a menu wider than the
        // room is pinned to minX.
        val x = wantX.toInt().coerceIn(minX, maxOf(minX, maxX))
        val below = (anchor.bottom + gap).toInt()
        val above = (anchor.top - gap - placeable.height).toInt()
        // Opens below when that fits, or when opening above would cross the top. E.g. maxY 1200,
        // height 800, anchor top 1750 and bottom 1800 with gap 0: below is 1800 > 1200 and above
        // is 950 ≥ minY, so the menu opens above.
        val openBelow = below <= maxY || above < minY
        val y = (if (openBelow) below else above).coerceIn(minY, maxOf(minY, maxY))
        // pivot at the anchor's horizontal center, on the edge facing the anchor
        val ox = if (placeable.width > 0) ((anchor.center.x - x) / placeable.width).coerceIn(0f, 1f) else 0.5f
        val newOrigin = TransformOrigin(ox, if (openBelow) 0f else 1f)
        // Written only on change, so steady layouts do not invalidate the layer block again.
        if (newOrigin != origin) origin = newOrigin
        // Takes the full constraints so the child can be placed anywhere in the host.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(x, y)
        }
    }
}

/**
 * The host passes a click that acts only while a menu is still current: it dismisses first, then
 * runs the item action, so taps during the exit animation do nothing. Pressed wins over hovered,
 * and indication is null, so this fill is the only feedback.
 */
@Composable
private fun MenuRow(item: MenuItem, onClick: () -> Unit) {
    val colors = Theme.colors
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // Destructive items take the accent color for both label and icon.
    val tint = if (item.destructive) accent else colors.text
    val fill = when {
        pressed -> colors.text.copy(alpha = 0.12f)
        hovered -> colors.text.copy(alpha = 0.07f)
        else -> Color.Transparent
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(ItemShape)
            .background(fill)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label take the free width and pushes any icon to the row's end.
        Text(item.label, Modifier.weight(1f), fontSize = 15.sp, color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (item.icon != null) {
            Spacer(Modifier.width(10.dp))
            // paints in the row's tint
            Icon(item.icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        }
    }
}
