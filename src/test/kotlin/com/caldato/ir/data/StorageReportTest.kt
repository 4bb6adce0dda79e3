/*
 * Tests the grouping and ordering of storage items and usage records into report groups.
 */
package com.caldato.ir.data

import kotlin.test.assertEquals
import org.junit.Test

class StorageReportTest {
    private val may = 1_715_000_000L // 2024-05
    private val june = 1_718_000_000L // 2024-06

    private fun item(id: Long, artist: String, bytes: Long, at: Long) =
        StorageItem(id, "t$id", artist, bytes, at, 0, "MP3", true)

    @Test
    fun `groupStorage puts newest months first, undated last, and big groups first`() {
        val items = listOf(item(1, "b", 10, may), item(2, "a", 30, 0), item(3, "B", 5, june), item(4, "b", 50, may))
        val byMonth = groupStorage(items, StorageGrouping.DownloadMonth)
        // June comes before May, and the undated item (at = 0) goes last with an empty key.
        assertEquals(listOf("2024-06", "2024-05", ""), byMonth.map { it.key })
        assertEquals(listOf("June 2024", "May 2024", "Unknown date"), byMonth.map { it.label })
        // Within May, item 4 (50 bytes) comes before item 1 (10 bytes).
        assertEquals(listOf(4L, 1L), byMonth[1].items.map { it.audioId })
        // Artist keys are case-sensitive: "b" has 10 + 50 = 60, "a" has 30 and "B" has 5, ordered
        // by size.
        assertEquals(listOf("b", "a", "B"), groupStorage(items, StorageGrouping.Artist).map { it.key })
    }

    @Test
    fun `groupUsage orders months newest first and keeps the non-song group last`() {
        val records = listOf(
            UsageRecord("2024-05", UsageKind.Songs, audioId = 1, artist = "X", title = "s1", bytes = 10),
            UsageRecord("2024-06", UsageKind.Songs, audioId = 2, artist = "", title = "s2", bytes = 20),
            UsageRecord("2024-05", UsageKind.Library, bytes = 500),
        )
        assertEquals(listOf("2024-06", "2024-05"), groupUsage(records, UsageGrouping.Month).map { it.key })
        val byArtist = groupUsage(records, UsageGrouping.Artist)
        // A blank artist is labelled "Unknown Artist". The non-song group comes last even though
        // its 500 bytes are the most.
        assertEquals(listOf("Unknown Artist", "X", "Not song-specific"), byArtist.map { it.label })
        assertEquals(listOf("s2" to 20L), byArtist[0].parts)
        // With month = "2024-05" only the two May records count.
        assertEquals(listOf(UsageKind.Library.label, UsageKind.Songs.label),
            groupUsage(records, UsageGrouping.Kind, month = "2024-05").map { it.label })
    }
}
