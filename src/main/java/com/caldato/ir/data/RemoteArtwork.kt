package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Decodes remote cover bytes; null when they can't be decoded. */
internal fun decodeRemoteArtwork(bytes: ByteArray): ImageBitmap? =
    runCatching { bytes.decodeToImageBitmap() }.getOrNull()
