package com.caldato.ir.ui

import com.caldato.ir.data.Track
import com.caldato.ir.data.TrackSource
import kotlin.test.assertEquals
import org.junit.Test

class TableSortTest {
    /**
     * Every fixture is a local track whose key is built from its title.
     */
    private fun t(title: String, artist: String, album: String, added: Long, ms: Long) =
        Track("k:$title", title, artist, album, ms, TrackSource.Local, addedAt = added)

    private val a = t("b song", "Zed", "One", 30, 5_000)
    private val b = t("A song", "amy", "Two", 10, 9_000)
    private val c = t("c song", "Amy", "One", 10, 1_000)

    @Test
    fun headerClicksAndOrders() {
        // The default sort puts the newest first: a (added 30) leads, then b and c (both added 10)
        // are ordered by title.
        val newest = TableSort()
        assertEquals(listOf(a, b, c), listOf(c, b, a).sortedWith(newest.comparator))   // ties by title
        // The same column flips direction; a new one starts in its own first direction.
        assertEquals(TableSort(SortColumn.Added, false), newest.clicked(SortColumn.Added))
        val byArtist = newest.clicked(SortColumn.Artist)
        assertEquals(TableSort(SortColumn.Artist, false), byArtist)
        // Artist ties (case-insensitive) fall back to the album.
        assertEquals(listOf(c, b, a), listOf(a, b, c).sortedWith(byArtist.comparator))
        // Descending reverses the column but keeps the title tiebreak ascending.
        val longest = TableSort(SortColumn.Time, true)
        // Time descending: b (9,000) comes before a (5,000), which comes before c (1,000).
        assertEquals(listOf(b, a, c), listOf(c, a, b).sortedWith(longest.comparator))
        assertEquals(listOf(b, c), listOf(c, b).sortedWith(TableSort(SortColumn.Added, true).comparator))
    }
}
