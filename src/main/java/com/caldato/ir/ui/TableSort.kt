package com.caldato.ir.ui

import com.caldato.ir.data.Track

/** Track sort: a column plus a direction. Ties are broken by a
 *  case-insensitive title comparison. */
data class TableSort(val column: SortColumn = SortColumn.Added, val descending: Boolean = true) {
    /** Applies header click semantics: same column toggles direction, a new
     *  column adopts its natural first direction. */
    fun clicked(c: SortColumn): TableSort =
        if (c == column) copy(descending = !descending) else TableSort(c, c.descendingFirst)

    /**
     * Rebuilt on every read, so callers sorting repeatedly may want to hold one instance.
     */
    val comparator: Comparator<Track>
        get() {
            val ci = String.CASE_INSENSITIVE_ORDER
            val base: Comparator<Track> = when (column) {
                SortColumn.Title -> compareBy<Track, String>(ci) { it.title }
                // Artist ties fall back to album, and Album ties to artist, before the shared
                // title tiebreak.
                SortColumn.Artist -> compareBy<Track, String>(ci) { it.artist }.thenBy(ci) { it.album }
                SortColumn.Album -> compareBy<Track, String>(ci) { it.album }.thenBy(ci) { it.artist }
                SortColumn.Added -> compareBy { it.addedAt }
                SortColumn.Time -> compareBy { it.durationMs }
            }
            // Reversing only the base keeps the title tiebreak ascending even when the sort is
            // descending.
            val directed = if (descending) base.reversed() else base
            return directed.thenBy(ci) { it.title }
        }
}
