package com.caldato.ir.player

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED
import javax.sound.sampled.AudioFormat.Encoding.PCM_UNSIGNED
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.Test

class Pcm16StreamTest {
    /**
     * Feeds [b] in the given format, checks that the output is always signed 16-bit little-endian,
     * and returns the output bytes as 0–255.
     */
    private fun convert(enc: AudioFormat.Encoding, bits: Int, channels: Int, bigEndian: Boolean, vararg b: Int): List<Int> {
        // Whole bytes per sample: 24-bit stereo is 2 × 3 = 6 bytes a frame.
        val frame = channels * ((bits + 7) / 8)
        val fmt = AudioFormat(enc, 8000f, bits, channels, frame, 8000f, bigEndian)
        val bytes = ByteArray(b.size) { b[it].toByte() }
        val pcm = Pcm16Stream(AudioInputStream(ByteArrayInputStream(bytes), fmt, AudioSystem.NOT_SPECIFIED.toLong()))
        assertEquals(AudioFormat(PCM_SIGNED, 8000f, 16, channels, 2 * channels, 8000f, false).toString(), pcm.format.toString())
        val out = ByteArray(64)
        val n = pcm.read(out)
        // The second read has to be end of stream, so all output comes from the first.
        assertEquals(-1, pcm.read(out))
        // If the first read already returned -1, maxOf gives an empty list.
        return out.take(maxOf(n, 0)).map { it.toInt() and 0xFF }
    }

    @Test fun convertsToSigned16LittleEndian() {
        // 8-bit unsigned: the byte becomes the high byte, midpoint 0x80 becomes 0.
        assertContentEquals(listOf(0, 0, 0, 0x7F, 0, 0x80), convert(PCM_UNSIGNED, 8, 1, false, 0x80, 0xFF, 0x00))
        // 8-bit signed stays as the high byte.
        assertContentEquals(listOf(0, 0x85), convert(PCM_SIGNED, 8, 1, false, 0x85))
        // 16-bit big-endian is swapped; unsigned is moved to signed.
        assertContentEquals(listOf(0x34, 0x12), convert(PCM_SIGNED, 16, 1, true, 0x12, 0x34))
        // The top bit is flipped: 0x1234 becomes 0x9234, written low byte first.
        assertContentEquals(listOf(0x34, 0x92), convert(PCM_UNSIGNED, 16, 1, false, 0x34, 0x12))
        // 24-bit keeps the two most significant bytes, in either byte order, per channel.
        assertContentEquals(listOf(0x34, 0x12, 0xBC, 0x9A),
            convert(PCM_SIGNED, 24, 2, true, 0x12, 0x34, 0x56, 0x9A, 0xBC, 0xDE))
        assertContentEquals(listOf(0x34, 0x12), convert(PCM_SIGNED, 24, 1, false, 0x56, 0x34, 0x12))
        // Signed 16-bit little-endian passes through, whole frames only.
        assertContentEquals(listOf(1, 2, 3, 4), convert(PCM_SIGNED, 16, 2, false, 1, 2, 3, 4, 5, 6))
    }
}
