package com.caldato.ir.player

import com.caldato.ir.await
import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Test

/** Local files played through the real engine into the sound-card stand-in. */
class PlaybackTest {
    /** A copy of the sample song [name] in a folder of this run, as a local track. */
    private fun local(name: String): Track {
        val f = File(System.getProperty("user.home"), "tc-music/$name")
        File("stubs/music", name).copyTo(f, overwrite = true)
        return Track("f:${f.path}", name.substringBeforeLast('.'), "Stub Band", source = TrackSource.Local, localUri = f.path)
    }

    /** The real engine, counting the ends of songs it reports. */
    private class Counting(val engine: AudioEngine) : AudioEngine by engine {
        /**
         * Written from the controller's coroutines on Dispatchers.Default and read from the test
         * thread.
         */
        @Volatile var ends = 0
        /**
         * Counts only true results, so ends is the number of song ends the controller took.
         */
        override fun takeEnded() = engine.takeEnded().also { if (it) ends++ }
    }

    @Test fun playsLocalFilesIntoTheSoundCard() {
        val pcm = File(System.getenv("CALDATO_PCM_OUT"))
        val before = pcm.length()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = Counting(createAudioEngine())
        val player = PlayerController(scope, engine) { it.localUri!! }
        val s = player.state
        try {
            val queue = listOf(local("01 Morning Light.mp3"), local("Echo (live).wav"), local("03 Evening Glow.flac"))
            player.playQueue(queue, 0)
            s.await { it.isPlaying && it.positionMs > 0 && it.durationMs > 1000 }
            assertEquals(queue[0], s.value.current)

            // A pause holds, even in the song's last buffer (here the whole song); a seek while
            // paused stays paused, at the new position.
            player.pause()
            s.await { !it.isPlaying }
            // The sleeps give a player that wrongly resumed or moved on time to show it.
            Thread.sleep(400)
            assertEquals(0 to false, s.value.index to s.value.isPlaying)
            player.seekTo(1200)
            Thread.sleep(400)
            assertEquals(1200L to false, s.value.positionMs to s.value.isPlaying)

            // Repeat one: at its end the song starts over.
            player.cycleRepeat()
            player.resume()
            until { engine.ends == 1 }
            Thread.sleep(300)
            // Still index 0 after the end: repeat one started the song over instead of moving on.
            assertEquals(0, s.value.index)
            s.await { it.isPlaying }
            player.cycleRepeat()

            player.next()
            s.await { it.index == 1 && it.isPlaying }
            player.previous()
            s.await { it.index == 0 && it.isPlaying }
            player.next()
            // The short WAV song plays to its end and the queue moves on.
            until { engine.ends == 2 }
            s.await { it.index == 2 && it.isPlaying }
            assertEquals(null, s.value.error)
            assertTrue(pcm.length() > before + 16_000, "too little PCM reached the sound card")
        } finally {
            player.pause()
            scope.cancel()
        }
    }

    /**
     * Polls every 20 ms for up to 15 s, for values that player.state does not hold.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
