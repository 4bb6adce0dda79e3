/*
 * Tab bar whose indicator position is a fractional tab index held by a DampedDragAnimation.
 * Outside selection arrives through a snapshotFlow over selectedTabIndex. A drag accumulates
 * pointer movement, in tab widths, in dragValue and pushes it with updateValue. When the drag
 * stops, the index is rounded, animated to and sent to onTabSelected. The indicator Box is offset
 * by tabWidth times that value, scaled by the animation's press scale, and carries an
 * InteractiveHighlight glow fed by presses anywhere on the bar. The tabs themselves are
 * LiquidBottomTab columns that split the row equally and handle their own clicks.
 */
package com.caldato.ir.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.caldato.ir.ui.Shapes
import com.caldato.ir.ui.Theme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Glass tab bar over [backdrop] with a capsule indicator under the selected tab. The indicator
 * follows [selectedTabIndex] and can be dragged to another tab, which is reported to
 * [onTabSelected]; [content] holds [tabsCount] [LiquidBottomTab]s.
 */
@Composable
fun LiquidBottomTabs(
    selectedTabIndex: () -> Int,
    onTabSelected: (Int) -> Unit,
    backdrop: Backdrop,
    tabsCount: Int,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    val c = Theme.colors
    val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
    val animationScope = rememberCoroutineScope()
    // Held as updated state so the remembered animation callbacks and the effect always call the
    // latest lambdas without rebuilding the animation.
    val currentSelectedTabIndex by rememberUpdatedState(selectedTabIndex)
    val currentOnTabSelected by rememberUpdatedState(onTabSelected)
    // Highest indicator value, e.g. 5 tabs gives 4f; with no tabs it stays 0.
    val lastIndex = (tabsCount - 1).coerceAtLeast(0).toFloat()
    // The indicator position during a drag, kept here so quick moves add up.
    val dragValue = remember { mutableFloatStateOf(0f) }
    // Keyed on tabsCount because the range and the pixel-to-tab conversion capture it; a new count
    // builds a new animation and restarts the LaunchedEffect below.
    val dampedDragAnimation = remember(animationScope, tabsCount) {
        // onDragStarted seeds dragValue from the animation's targetValue, so a drag begun
        // mid-animation continues from where the indicator is heading. onDrag turns pixels into
        // tabs: 400 px wide and 4 tabs is 100 px per tab, so a 50 px drag adds 0.5 (subtracts in
        // RTL), clamped to 0..lastIndex. onDragStopped rounds, e.g. 1.6 becomes 2, then animates
        // there and reports 2.
        DampedDragAnimation(
            animationScope = animationScope,
            initialValue = selectedTabIndex().toFloat().coerceIn(0f, lastIndex),
            valueRange = 0f..lastIndex,
            visibilityThreshold = 0.001f,
            initialScale = 1f,
            pressedScale = 1.1f,
            onDragStarted = { dragValue.floatValue = targetValue },
            onDragStopped = {
                val index = dragValue.floatValue.roundToInt().coerceIn(0, tabsCount - 1)
                animateToValue(index.toFloat())
                currentOnTabSelected(index)
            },
            onDrag = { size, dragAmount ->
                val delta = dragAmount.x / (size.width.toFloat() / tabsCount.coerceAtLeast(1))
                val v = (dragValue.floatValue + if (isLtr) delta else -delta).coerceIn(0f, lastIndex)
                dragValue.floatValue = v
                animationScope.launch { updateValue(v) }
            },
        )
    }
    // Restarts with each new animation. collectLatest drops a pending index when a newer one
    // arrives. The inequality check skips re-animating when a drag already set that target, e.g.
    // after onDragStopped moved to 2 and the caller then reports 2.
    LaunchedEffect(dampedDragAnimation) {
        snapshotFlow { currentSelectedTabIndex() }.collectLatest { index ->
            if (dampedDragAnimation.targetValue != index.toFloat()) dampedDragAnimation.animateToValue(index.toFloat())
        }
    }
    // The glow sits at the indicator's centre, wherever the press landed.
    val highlight = remember(animationScope) { InteractiveHighlight(animationScope) { size, _ -> size.center } }

    // Order matters: the glass is drawn first, then drag and press gestures cover the whole bar,
    // and the padding after them insets the indicator and tabs by 4dp.
    BoxWithConstraints(
        modifier
            .height(64.dp)
            .drawBackdrop(
                backdrop = backdrop,
                shape = { Shapes.pill },
                effects = {
                    vibrancy()
                    blur(8.dp.toPx())
                    lens(24.dp.toPx(), 24.dp.toPx())
                },
                onDrawSurface = { drawRect(c.glassTint) },
            )
            .then(dampedDragAnimation.modifier)
            .then(highlight.gestureModifier)
            .padding(4.dp),
    ) {
        // maxWidth is measured inside the padding; coerceAtLeast(1) avoids dividing by zero tabs.
        val tabWidth = maxWidth / tabsCount.coerceAtLeast(1)
        // The indicator is laid out before the Row, so it sits behind the tab content. With
        // tabWidth 80dp at density 3 (240 px) and value 1.5, it is shifted 360 px. Its glow is
        // always centred on it, and it is fed by presses anywhere on the bar.
        Box(
            Modifier
                .offset {
                    // offset follows the layout direction, so in RTL this moves from the right.
                    IntOffset((tabWidth.toPx() * dampedDragAnimation.value).roundToInt(), 0)
                }
                .graphicsLayer {
                    // Scales about its centre, growing while the bar is pressed.
                    scaleX = dampedDragAnimation.scaleX
                    scaleY = dampedDragAnimation.scaleY
                }
                .width(tabWidth)
                .fillMaxHeight()
                .clip(Shapes.pill)
                .background(c.buttonSurface)
                .then(highlight.modifier),
        )
        CompositionLocalProvider(LocalContentColor provides c.text) {
            // Filling the padded area makes each weighted tab exactly tabWidth wide, so tab n
            // lines up with indicator value n.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, content = content)
        }
    }
}

/** One tab of [LiquidBottomTabs]: an equal share of the bar, its [content] stacked and centred. */
@Composable
fun RowScope.LiquidBottomTab(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // weight(1f) gives every tab the same width the indicator uses. The clickable has no
    // indication, so the only press feedback is the bar's indicator and glow.
    Column(
        modifier
            .weight(1f)
            .fillMaxHeight()
            .clip(Shapes.pill)
            .clickable(interactionSource = null, indication = null, role = Role.Tab, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
