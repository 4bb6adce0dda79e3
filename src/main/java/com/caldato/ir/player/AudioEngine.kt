package com.caldato.ir.player

/**
 * The playback transport. Milliseconds, and the app never touches the
 * platform API. Errors and end-of-track are latch-reads so callers can
 * poll them from their own clock.
 */
interface AudioEngine {
    fun load(uri: String, title: String, artist: String)
    fun play()
    fun pause()
    /**
     * Takes the target in milliseconds from the track start, the same scale as positionMs and
     * durationMs.
     */
    fun seekTo(ms: Long)
    fun stop()
    /** Master loudness, 0f..1f. Engines without a real volume control may
     *  ignore it. */
    fun setVolume(gain: Float) {}
    fun positionMs(): Long
    fun durationMs(): Long
    /**
     * Reports state at the moment of the call; callers poll it rather than receiving callbacks.
     */
    fun isPlaying(): Boolean
    /** Returns true once at end-of-track, then resets. */
    fun takeEnded(): Boolean
    /** Returns a human error message once, then clears. */
    fun takeError(): String?
    /** Returns the next OS-media command, then clears — polled like
     *  takeEnded. Null = nothing pending or unsupported on this platform. */
    fun takeRemoteCommand(): String? = null
    /** Publish what's now playing to the OS media surface. */
    fun updateNowPlaying(info: NowPlaying) {}
}
