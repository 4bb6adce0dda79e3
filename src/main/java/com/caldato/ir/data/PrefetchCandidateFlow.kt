package com.caldato.ir.data

import com.caldato.ir.player.PlayerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each player state to the track worth prefetching next: the first up-next
 * track, but only while the current track plays without preparing or error, and
 * only if it is a remote track other than the current one. Emits null otherwise.
 */
class PrefetchCandidateFlow(private val upstream: Flow<PlayerState>) : Flow<Track?> {
    override suspend fun collect(collector: FlowCollector<Track?>) {
        upstream.collect { ps ->
            val candidate = if (ps.current == null || ps.preparing || ps.error != null) {
                null
            } else {
                // Only the first up-next position is considered; a queue position missing from the
                // queue yields null.
                ps.upNext.firstOrNull()?.let { nextQueuePos ->
                    ps.queue[nextQueuePos]?.takeIf {
                        it.key != ps.current?.key && it.remoteId != null
                    }
                }
            }
            // Null is emitted too, so downstream sees when the candidate goes away.
            collector.emit(candidate)
        }
    }
}
