/*
 * Pins the exact text the track formatters produce. This covers dates from a count of seconds
 * since 1970, where 0 gives an empty string, and byte sizes in 1024-based units. It also covers
 * ranges of missing numbers, quality labels, and file extensions picked from a MIME type and a
 * file name.
 */
package com.caldato.ir.data

import com.caldato.ir.proto.AudioFile
import kotlin.test.assertEquals
import org.junit.Test

class TrackFormatTest {
    @Test
    fun `formatDate and formatBytes`() {
        assertEquals("", formatDate(0))
        assertEquals("1970-01-02", formatDate(86_400))
        assertEquals("2000-02-29", formatDate(951_782_400))
        assertEquals("2024-01-31", formatDate(1_706_659_200))
        // 1,536 bytes shows as "1 KB" with no decimal, while MB and GB keep one; 5 shl 20 is
        // exactly 5 × 1,048,576 bytes.
        assertEquals(listOf("512 B", "1 KB", "5.0 MB", "1.5 GB"),
            listOf(512L, 1_536L, 5L shl 20, 1_610_612_736L).map(::formatBytes))
    }

    @Test
    fun `missingLabel collapses runs of three or more`() {
        assertEquals("1–3, 5, 8, 9", missingLabel(listOf(1, 2, 3, 5, 8, 9)))
        assertEquals("", missingLabel(emptyList()))
    }

    @Test
    fun `qualityLabel and audioExtension`() {
        // The bitrate follows from size and duration: 28,400,000 bytes × 8 / 710 s = 320,000
        // bit/s. For FLAC the label leaves the bitrate out.
        assertEquals("MP3 · 320 kbps · 27.0 MB",
            qualityLabel(AudioFile(mimeType = "audio/mpeg", fileName = "a.mp3", duration = 710, fileSize = 28_400_000)))
        assertEquals("FLAC · 27.0 MB",
            qualityLabel(AudioFile(mimeType = "audio/flac", fileName = "a", duration = 710, fileSize = 28_400_000)))
        // A short extension on the file name wins and is lowercased, so "x.M4A" gives m4a. An
        // overlong extension or a bare name leaves the choice to the MIME type, and an
        // unrecognised type ends up as mp3.
        assertEquals(listOf("m4a", "wav", "ogg", "mp3"), listOf(
            audioExtension("audio/mpeg", "x.M4A"), audioExtension("audio/x-wav", "a.verylong"),
            audioExtension("audio/opus", ""), audioExtension("application/x", "song"),
        ))
    }
}
