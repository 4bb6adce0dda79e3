package com.caldato.ir.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy

/**
 * Slot content that draws nothing, for headers that need no trailing actions; one shared lambda
 * avoids a new instance each call.
 */
private val glassHeaderEmptyRowContent: @Composable RowScope.() -> Unit = {
}

private val glassHeaderBackIcon: @Composable () -> Unit = { Icon(Icons.Back, "Back", tint = accent) }

/**
 * Liquid-glass header scaffold: content scrolls *behind* a thin glass header pill that refracts
 * and blurs whatever scrolls beneath it. The pill's own rendering is exported to a backdrop that
 * the header content receives through [LocalBackdrop]. [content] receives the measured header
 * height so it can pad its first item; the header is drawn last so it sits on top.
 */
@Composable
fun GlassHeaderScaffold(
    header: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (headerHeight: Dp) -> Unit,
) {
    val c = Theme.colors
    val bg = c.background
    // Snapshot this screen's own content (background + list) as the backdrop source.
    val listBackdrop = rememberLayerBackdrop {
        // bg is painted under the content so transparent areas of the list still give the glass an
        // opaque colour to blur and tint.
        drawRect(bg); drawContent()
    }
    val headerBackdrop = rememberLayerBackdrop()
    // Starts at 0.dp, so the first frame lays content out with no top inset until onSizeChanged
    // reports the real height and recomposes.
    var headerHeight by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current

    Box(modifier.fillMaxSize()) {
        // content is drawn first and the header Column after it, so the header paints on top; the
        // list must record into listBackdrop or the header glass has nothing to refract.
        Box(Modifier.fillMaxSize().layerBackdrop(listBackdrop)) { content(headerHeight) }
        Column(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { headerHeight = with(density) { it.height.toDp() } }
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .drawBackdrop(
                    backdrop = listBackdrop,
                    shape = { Shapes.header },
                    effects = {
                        vibrancy()
                        blur(3.dp.toPx())
                        lens(24.dp.toPx(), 48.dp.toPx())
                    },
                    exportedBackdrop = headerBackdrop,
                    onDrawSurface = { drawRect(c.glassTint) },
                )
                .padding(vertical = 8.dp),
        ) {
            // Header children read headerBackdrop, the glass pill's own rendering, rather than
            // listBackdrop, so nested glass samples the pill surface.
            CompositionLocalProvider(LocalBackdrop provides headerBackdrop) { header() }
        }
    }
}

/** Large bold title bar. [onBack] (optional) inserts a back chevron before the title; when
 * null, the title gets a wider start inset. */
@Composable
fun HeaderTitle(
    text: String,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = glassHeaderEmptyRowContent,
) {
    Row(
        Modifier.fillMaxWidth().padding(
            start = if (onBack != null) 4.dp else 18.dp,
            end = 8.dp,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.Back,
                    contentDescription = "Back",
                    tint = Theme.colors.text,
                    modifier = Modifier.size(30.dp),
                )
            }
        }
        Text(
            text,
            color = Theme.colors.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        trailing()
    }
}
