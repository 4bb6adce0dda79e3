package com.caldato.ir.data

/** Persists the queue of pending plays. */
interface PlayQueueStore {
    /**
     * Returns an empty list when nothing is stored.
     */
    suspend fun load(): List<PendingPlay>
    suspend fun save(plays: List<PendingPlay>)
}
