package com.caldato.ir.data

import com.caldato.ir.player.PlayProgress

/**
 * Exposes `PlayHistory::record` of [history] as a `(PlayProgress) -> Unit`.
 */
class PlayProgressRecorder(private val history: PlayHistory) : (PlayProgress) -> Unit {
    /**
     * Each progress update is forwarded unchanged to the history.
     */
    override fun invoke(progress: PlayProgress) = history.record(progress)
}
