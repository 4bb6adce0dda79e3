/*
 * Checks that downloadAll caps concurrent downloads at two and drains its queue.
 */
package com.caldato.ir.data

import com.caldato.ir.TestApp
import com.caldato.ir.await
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test

class DownloadQueueTest {
    @Test
    fun `downloadAll runs at most two downloads at a time and drains the queue`() = TestApp().use { app ->
        val songs = app.state.tracks.await { ts -> ts.count { it.remoteId != null } >= 3 }.filter { it.remoteId != null }
        val most = AtomicInteger()
        // The collector runs unconfined, so it reacts where each value is set rather than after a
        // dispatch. It keeps the largest downloads size seen.
        app.scope.launch(Dispatchers.Unconfined) { app.state.downloads.collect { most.accumulateAndGet(it.size, ::maxOf) } }
        assertEquals(songs.size, runBlocking(Dispatchers.Main) { app.state.downloadAll(songs) })
        app.state.downloaded.await { d -> songs.all { it.remoteId in d } }
        // Exactly 2 proves both that the limit holds and that two downloads did run at once.
        assertEquals(2, most.get())
        assertEquals(emptyList(), app.state.queued.value)
    }
}
