/*
 * Exercises PlayerController's queue rules with FakeEngine, which records loads and seeks and
 * reports whatever position the test sets. Loading runs as a coroutine in a TestScope, so a test
 * must call runCurrent before reading loads. Queue edits and index changes, in contrast, are
 * visible in state at once.
 */
package com.caldato.ir.player

import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import kotlin.test.assertEquals
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import org.junit.After
import org.junit.Test

/** The queue and the controller's rules, on an engine that only records what it is told. */
class PlayerQueueTest {
    /**
     * isPlaying is always true and no track ever ends or fails, so the controller moves on only
     * when told to.
     */
    private class FakeEngine : AudioEngine {
        var pos = 0L
        val loads = mutableListOf<String>()
        val seeks = mutableListOf<Long>()
        override fun load(uri: String, title: String, artist: String) { loads += uri }
        override fun play() {}
        override fun pause() {}
        override fun seekTo(ms: Long) { seeks += ms; pos = ms }
        override fun stop() {}
        override fun positionMs() = pos
        override fun durationMs() = 0L
        override fun isPlaying() = true
        override fun takeEnded() = false
        override fun takeError(): String? = null
    }

    /**
     * The scheduler runs nothing until runCurrent is called, which keeps engine loads under the
     * test's control.
     */
    private val scope = TestScope()
    private val engine = FakeEngine()
    private val player = PlayerController(scope, engine) { it.localUri!! }
    private val t = (0..9).map { Track("k$it", "Song $it", "Artist", source = TrackSource.Local, localUri = "u$it") }

    /**
     * Turns each queue key such as "k3" back into its index in t, so queue order reads as a list
     * of numbers.
     */
    private fun keys() = player.state.value.queue.map { it.key.drop(1).toInt() }
    private fun index() = player.state.value.index

    private fun play(n: Int, at: Int) {
        player.playQueue(t.take(n), at)
        scope.testScheduler.runCurrent()
    }

    @After fun done() = scope.cancel()

    @Test fun queueEditing() {
        play(3, 0)
        // playNext inserts right after the current track, while addToQueue appends at the end.
        player.playNext(t[3])
        assertEquals(listOf(0, 3, 1, 2), keys())
        player.addToQueue(t[4])
        assertEquals(listOf(0, 3, 1, 2, 4), keys())
        // Queue [0, 3, 1, 2, 4]: position 2 holds track 1, hence "u1".
        player.jumpTo(2)
        scope.testScheduler.runCurrent()
        assertEquals("u1", engine.loads.last())
        // Removing a track before the current one shifts the index down by one without changing
        // the current track.
        player.removeAt(0)
        assertEquals(listOf(3, 1, 2, 4), keys())
        assertEquals("k1", player.state.value.current?.key)
        // [3, 1, 2, 4] with position 3 moved to the front gives [4, 3, 1, 2], and track 1 stays
        // current.
        player.move(3, 0)
        assertEquals(listOf(4, 3, 1, 2), keys())
        assertEquals("k1", player.state.value.current?.key)
        // Every other track is removed, including those before the current one, leaving it alone
        // at index 0.
        player.clearUpNext()
        assertEquals(listOf(1), keys())
        assertEquals(0, index())
        // Only playQueue and jumpTo loaded a track; the edits in between reloaded nothing.
        assertEquals(listOf("u0", "u1"), engine.loads)
    }

    @Test fun removeAtAndMoveShiftTheCurrentIndex() {
        play(5, 3)
        // A removal after the current track leaves the index at 3.
        player.removeAt(4)
        assertEquals(3, index())
        // Removing the current last track wraps to the first, which is loaded.
        player.removeAt(3)
        assertEquals(listOf(0, 1, 2), keys())
        assertEquals(0, index())
        scope.testScheduler.runCurrent()
        assertEquals("u0", engine.loads.last())

        play(5, 3)
        // From [0, 1, 2, 3, 4] with track 3 current, moves go [0, 2, 3, 4, 1] (index 2), then [1,
        // 0, 2, 3, 4] (index 3), then [1, 3, 0, 2, 4] (index 1). The index follows the current
        // track each time.
        player.move(1, 4)
        assertEquals(2, index())
        player.move(4, 0)
        assertEquals(3, index())
        player.move(3, 1)
        assertEquals(1, index())
        assertEquals("k3", player.state.value.current?.key)
    }

    @Test fun shuffleOffRestoresTheOrder() {
        play(8, 3)
        // Shuffling puts the current track first and keeps the same set of tracks.
        player.toggleShuffle()
        assertEquals(0, index())
        assertEquals("k3", player.state.value.current?.key)
        assertEquals((0..7).toSet(), keys().toSet())
        player.addToQueue(t[8])
        player.jumpTo(5)
        val cur = player.state.value.current
        player.toggleShuffle()
        // Turning shuffle off restores the original order, including the track added while
        // shuffled, and keeps the same current track.
        assertEquals((0..8).toList(), keys())
        assertEquals(cur, player.state.value.current)
    }

    @Test fun previousRestartsPast3Seconds() {
        play(3, 0)
        // Beyond 3,000 ms, previous restarts the song with a seek to 0. At exactly 3,000 it steps
        // back, wrapping from index 0 to the last track.
        engine.pos = 3001
        player.previous()
        assertEquals(0, index())
        assertEquals(0L, engine.seeks.last())
        engine.pos = 3000
        player.previous()
        scope.testScheduler.runCurrent()
        assertEquals(2, index())
        assertEquals("u2", engine.loads.last())
    }
}
