package com.caldato.ir.ui

import com.caldato.ir.data.Track

/**
 * Per-item key for the search results grid: forwards the index and its track to [key].
 */
class SearchItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * items[index] throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
