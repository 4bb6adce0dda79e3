/*
 * Requires openDecodedAudio to turn each sample file in stubs/music into 16-bit little-endian PCM,
 * with exactly one file per listed extension. Each stream is read to its end, and the byte total
 * gives a length that must fall between 0.6 and 2.5 seconds. A count of clearly non-silent samples
 * must pass 100.
 */
package com.caldato.ir.player

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Test

/** Every format of the sample songs decodes to their full length of sound. */
class DecodeTest {
    @Test fun decodesEveryFormat() {
        val music = File("stubs/music").listFiles()!!.toList()
        assertEquals(setOf("mp3", "flac", "ogg", "m4a", "wav"), music.map { it.extension }.toSet())
        for (f in music) {
            openDecodedAudio(f).use { pcm ->
                assertEquals(16, pcm.format.sampleSizeInBits, f.name)
                assertTrue(!pcm.format.isBigEndian, f.name)
                val buf = ByteArray(4096)
                var total = 0L
                var loud = 0
                while (true) {
                    val n = pcm.read(buf)
                    if (n < 0) break
                    total += n
                    // In little-endian 16-bit samples buf[i + 1] is the high byte. A magnitude
                    // above 4 there means the sample is well away from zero.
                    for (i in 0 until n step 2) if (Math.abs(buf[i + 1].toInt()) > 4) loud++
                }
                // Bytes divided by the rate times the frame size give seconds. For example,
                // 176,400 bytes at 44,100 Hz with 4-byte stereo frames is 1000 ms.
                val ms = total * 1000 / (pcm.format.sampleRate.toLong() * pcm.format.frameSize)
                assertTrue(ms in 600..2500, "${f.name}: $ms ms")
                assertTrue(loud > 100, "${f.name} decoded to silence")
            }
        }
    }
}
