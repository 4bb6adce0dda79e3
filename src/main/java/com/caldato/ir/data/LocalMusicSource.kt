package com.caldato.ir.data

import androidx.compose.ui.graphics.ImageBitmap

// Reads on-device music and its artwork.
interface LocalMusicSource {

    /**
     * Returns the tracks found on the device.
     */
    suspend fun scan(): List<Track>

    /**
     * Null when the track has no artwork.
     */
    suspend fun artwork(track: Track): ImageBitmap?

}
