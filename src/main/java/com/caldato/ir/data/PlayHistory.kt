package com.caldato.ir.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.player.PlayProgress
import com.caldato.ir.proto.Play
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Json for the persisted play queue; unknown keys are ignored.
val playQueueJson = Json { ignoreUnknownKeys = true }
/**
 * Shared by encode and decode so the stored format stays the same on both sides.
 */
val playQueueSerializer: KSerializer<List<PendingPlay>> = ListSerializer(PendingPlay.serializer())

/**
 * Records plays locally and reports them to the server in batches.
 *
 * A play is keyed by its id; recording it again updates the stored entry. A play only leaves
 * the local list once a send of it has gone through (or the server rejected it with code 3),
 * so a play recorded offline is kept until it can be sent.
 */
class PlayHistory(
    private val scope: CoroutineScope,
    private val store: PlayQueueStore,
    private val api: CaldatoApi,
    /** The id to own new plays, or null while nobody is logged in. */
    private val userId: () -> Long?,
    private val platform: String,
    private val nowSeconds: () -> Long,
) {
    private val lock = Mutex()

    // Loaded lazily from the store on first use.
    private var queue: MutableList<PendingPlay>? = null

    // Wakes the sync loop before its wait runs out.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * This counts every stored play, including those owned by other users.
     */
    private val _pending = MutableStateFlow(0)
    val pending: StateFlow<Int> = _pending

    init {
        scope.launch { syncLoop() }
    }

    /**
     * Callers must hold lock, because the list is created and mutated here without any other
     * guard.
     */
    private suspend fun loaded(): MutableList<PendingPlay> = queue ?: store.load().toMutableList().also {
        queue = it
        _pending.value = it.size
    }

    fun record(p: PlayProgress) {
        // Tracks without a remote id can't be reported.
        val audioId = p.track.remoteId ?: return

        // Nothing was listened to.
        if (p.listenedMs <= 0) {
            return
        }

        scope.launch {
            lock.withLock {
                val q = loaded()
                val index = q.indexOfFirst { it.id == p.playId }
                val old = q.getOrNull(index)
                val entry = PendingPlay(
                    id = p.playId,
                    userId = old?.userId ?: userId() ?: 0L,
                    audioId = audioId,
                    startedAt = old?.startedAt ?: (nowSeconds() - p.listenedMs / 1000),
                    listenedMs = maxOf(p.listenedMs, old?.listenedMs ?: 0L),
                    durationMs = p.durationMs,
                    completed = p.completed || old?.completed == true,
                )

                if (index >= 0) q[index] = entry else q.add(entry)

                // Drop the oldest first if the set has grown past its bound.
                if (q.size > MAX_QUEUED) q.subList(0, q.size - MAX_QUEUED).clear()
                persist(q)
            }
            // This runs after the lock is released, so the sync loop sees the saved entry.
            if (p.finished) syncNow()
        }
    }

    fun syncNow() {
        // This never suspends. If a wake-up is already pending, the new one merges into it.
        wake.trySend(Unit)
    }

    private suspend fun persist(q: List<PendingPlay>) {
        store.save(q)
        _pending.value = q.size
    }

    private suspend fun syncLoop() {
        var backoff = RETRY_MIN_MS
        while (true) {
            val result = try {
                sendAll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SyncResult.Failed
            }

            // Double the delay after each failure, back to the minimum once a send gets through.
            backoff = if (result == SyncResult.Failed) minOf(backoff * 2, RETRY_MAX_MS) else RETRY_MIN_MS
            val wait = when (result) {
                SyncResult.Failed -> backoff
                SyncResult.Done -> IDLE_RECHECK_MS
                SyncResult.SignedOut -> IDLE_RECHECK_MS
            }

            // The wait ends early when syncNow is called. Because the channel is conflated, many
            // calls during one wait cause only one extra pass.
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }

    private suspend fun sendAll(): SyncResult {
        while (true) {
            // The user is read again on each pass, so signing out stops the loop between batches.
            val me = userId() ?: return SyncResult.SignedOut
            val batch =
                lock.withLock { loaded().filter { it.userId == me || it.userId == 0L }.take(BATCH) }
            if (batch.isEmpty()) return SyncResult.Done

            try {
                api.recordPlays(batch.map { it.toProto() })
            } catch (e: GrpcException) {
                // A batch this device can never send is nobody's job — discard it.
                if (e.code != 3) return SyncResult.Failed
            }

            // Keep anything that grew or arrived while that call was out on the network.
            lock.withLock {
                val q = loaded()
                q.removeAll(batch)
                persist(q)
            }
        }
    }

    private enum class SyncResult { Done, Failed, SignedOut }

    private fun PendingPlay.toProto() = Play(
        clientPlayId = id,
        audioId = audioId,
        startedAt = startedAt,
        listenedMs = listenedMs,
        durationMs = durationMs,
        completed = completed,
        platform = platform,
    )

    companion object {
        /** Most plays sent in one call. */
        const val BATCH = 200

        /** Upper bound on stored plays; the oldest are dropped past it. */
        const val MAX_QUEUED = 10_000

        /** Retry backoff bounds and the idle recheck interval, in ms. */
        const val RETRY_MIN_MS = 30_000L
        const val RETRY_MAX_MS = 600_000L
        const val IDLE_RECHECK_MS = 300_000L
    }
}
