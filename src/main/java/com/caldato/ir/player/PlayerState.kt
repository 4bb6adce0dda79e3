package com.caldato.ir.player

import com.caldato.ir.data.Track

/** Repeat setting; the controller cycles Off and One, and any other mode shows as off. */
enum class RepeatMode { Off, All, One }

/**
 * Snapshot of the player: the queue, the position in it (-1 = none), transport and settings.
 * [current] and [upNext] are derived from [queue] and [index].
 */
data class PlayerState(
    val queue: List<Track> = emptyList(),
    val index: Int = -1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val preparing: Boolean = false,
    val error: String? = null,
    val shuffle: Boolean = false,
    val repeat: RepeatMode = RepeatMode.Off,
    val volume: Float = 1f,
    val muted: Boolean = false,
) {
    /**
     * Null when index is -1 or past the end of the queue.
     */
    val current: Track? get() = queue.getOrNull(index)

    /** Queue positions after the current track, wrapping round to those before it. */
    val upNext: List<Int>
        get() = if (index < 0) queue.indices.toList() else (index + 1 until queue.size) + (0 until index)
}
