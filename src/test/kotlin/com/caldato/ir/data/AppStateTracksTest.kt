/*
 * Checks mergeTracks, which combines server songs, downloaded copies and local files into one list
 * sorted newest first. Downloaded copies appear only when no token is given.
 */
package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile
import kotlin.test.assertEquals
import org.junit.Test

class AppStateTracksTest {
    private fun copy(id: Long, at: Long) = DownloadedAudio(id, "d$id", "p", "f$id.mp3", "audio/mpeg", 1, 1, false, at)

    @Test
    fun `mergeTracks lists each song once, newest first, and only cached copies without a token`() {
        val remote = listOf(AudioFile(id = 1, title = "one", createdAt = 100), AudioFile(id = 2, title = "two", createdAt = 300))
        val down = mapOf(1L to copy(1, 50), 3L to copy(3, 200))
        val local = listOf(Track("f:/x.mp3", "x", "a", source = TrackSource.Local, addedAt = 250))
        val signedIn = mergeTracks(remote, down, local, "tok")
        // The newest-first order is r:2 (300), then the local file (250), then r:3 (200), then r:1
        // (100). Song 1 is both remote and downloaded but appears once, titled "one" as on the
        // server.
        assertEquals(listOf("r:2", "f:/x.mp3", "r:3", "r:1"), signedIn.map { it.key })
        assertEquals("one", signedIn.last().title)
        // With a null token the remote songs drop out. Only the local file and the downloaded
        // copies remain, in the same order.
        assertEquals(listOf("f:/x.mp3", "r:3", "r:1"), mergeTracks(remote, down, local, null).map { it.key })
    }
}
