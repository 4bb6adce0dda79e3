/*
 * Snapshot of the player's current track, playback position and available controls, held as plain
 * values.
 */
package com.caldato.ir.player

/**
 * Only hasTrack lacks a default, so NowPlaying(false) gives empty strings, zero times and every
 * flag false.
 */
data class NowPlaying(
    val hasTrack: Boolean,
    val trackId: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val playing: Boolean = false,
    val canNext: Boolean = false,
    val canPrevious: Boolean = false,
)
