/*
 * Tests PlayHistory, which stores pending plays and sends them to the server in batches. A
 * MemoryStore stands for the saved queue and a ScriptedTransport records each batch. Run wires the
 * two together with a changeable user, a fixed clock of 1_000, and an optional gRPC error code.
 * Closing a Run cancels its scope, which stops any work still running.
 */
package com.caldato.ir.data

import com.caldato.ir.await
import com.caldato.ir.grpc.CaldatoApi
import com.caldato.ir.grpc.ScriptedTransport
import com.caldato.ir.grpc.GrpcException
import com.caldato.ir.player.PlayProgress
import com.caldato.ir.proto.RecordPlaysRequest
import com.caldato.ir.proto.RecordPlaysResponse
import com.caldato.ir.proto.decode
import com.caldato.ir.proto.encode
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Test

class PlayHistoryTest {
    private class MemoryStore(var plays: List<PendingPlay>) : PlayQueueStore {
        override suspend fun load() = plays
        /**
         * A copy is saved, so later changes to the caller's list don't reach the stored plays.
         */
        override suspend fun save(plays: List<PendingPlay>) { this.plays = plays.toList() }
    }

    /** Runs a PlayHistory over [stored]; [fail] is the gRPC code the server answers with, 0 for OK. */
    private class Run(stored: List<PendingPlay>, var user: Long?, val fail: Int = 0) : AutoCloseable {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val store = MemoryStore(stored)
        val batches = CopyOnWriteArrayList<RecordPlaysRequest>()
        val history = PlayHistory(scope, store, CaldatoApi(ScriptedTransport { _, req ->
            batches += decode(RecordPlaysRequest.serializer(), req)
            // A non-zero code makes every call fail with that code.
            if (fail != 0) throw GrpcException(fail, "refused")
            encode(RecordPlaysResponse.serializer(), RecordPlaysResponse(1))
        }) { "t" }, { user }, "desktop", { 1_000 })

        override fun close() = scope.cancel()
    }

    private fun play(n: Int, user: Long) = PendingPlay("p$n", user, 10L + n, 100, 5_000, 9_000, false)

    @Test
    fun `sends the user's plays in batches of 200 and keeps other users' plays`() =
        Run((1..201).map { play(it, 7) } + play(0, 8), user = 7).use { r ->
            r.history.pending.await { it == 1 }
            // The 201 plays for user 7 go out as 200 then 1. The one play for user 8 is never
            // sent.
            assertEquals(listOf(200, 1), r.batches.map { it.plays.size })
            assertEquals(listOf(8L), r.store.plays.map { it.userId })
        }

    @Test
    fun `a batch refused with code 3 is dropped, other failures keep it`() {
        // Code 3 (INVALID_ARGUMENT) means the batch is dropped, so pending reaches 0.
        Run(listOf(play(1, 7)), user = 7, fail = 3).use { r -> r.history.pending.await { it == 0 } }
        Run(listOf(play(1, 7)), user = 7, fail = 14).use { r ->
            repeat(500) { if (r.batches.isEmpty()) Thread.sleep(10) }
            assertEquals(1, r.batches.size)
            assertEquals(1, r.history.pending.value)
            // After one failed attempt the play remains both pending and stored.
            assertEquals(1, r.store.plays.size)
        }
    }

    @Test
    fun `a play recorded while signed out is kept and sent after sign-in`() = Run(emptyList(), user = null).use { r ->
        val track = Track("r:5", "t", "a", source = TrackSource.Remote, remoteId = 5)
        r.history.record(PlayProgress("id1", track, 4_000, 9_000, completed = false, finished = true))
        r.history.pending.await { it == 1 }
        // The pause leaves time for a send that should not happen while signed out.
        Thread.sleep(200)
        assertEquals(0, r.batches.size)
        r.user = 7
        r.history.syncNow()
        r.history.pending.await { it == 0 }
        val sent = r.batches.single().plays.single()
        // startedAt 996 is the clock's 1_000 less the 4_000 ms listened, counted as 4.
        assertEquals(listOf(5L, 4_000L, 996L), listOf(sent.audioId, sent.listenedMs, sent.startedAt))
    }
}
