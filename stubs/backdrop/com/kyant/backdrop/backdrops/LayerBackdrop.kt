// Stand-in for the Android-only glass library's layer backdrops: nothing is recorded, so glass
// drawn over one shows only its own surface colour.
package com.kyant.backdrop.backdrops

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.draw.drawWithContent
import com.kyant.backdrop.Backdrop

class LayerBackdrop internal constructor(internal val onDraw: ContentDrawScope.() -> Unit) : Backdrop

@Composable
fun rememberLayerBackdrop(onDraw: ContentDrawScope.() -> Unit = { drawContent() }): LayerBackdrop =
    remember(onDraw) { LayerBackdrop(onDraw) }

/** Draws the content as the backdrop's own draw block says (a background under it, say). */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop): Modifier = drawWithContent { backdrop.onDraw(this) }

private object EmptyBackdrop : Backdrop

fun emptyBackdrop(): Backdrop = EmptyBackdrop
