package com.caldato.ir.data

/** `PlayQueueStore` that keeps the queue as JSON under one `Prefs` key. */
class PrefsPlayQueueStore(
    private val prefs: Prefs,
    private val key: String = "pending_plays",
) : PlayQueueStore {

    override suspend fun load(): List<PendingPlay> {
        val raw = prefs.get(key) ?: return emptyList()
        // A blob that no longer decodes yields an empty queue instead of an exception, so pending
        // plays in it are lost.
        return runCatching { playQueueJson.decodeFromString(playQueueSerializer, raw) }
            .getOrElse { emptyList() } // undecodable blob → empty queue
    }

    override suspend fun save(plays: List<PendingPlay>) {
        prefs.set(
            key,
            if (plays.isEmpty()) null else playQueueJson.encodeToString(playQueueSerializer, plays),
        )
    }
}
