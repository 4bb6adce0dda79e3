package com.caldato.ir.ui

import com.caldato.ir.data.Track

/**
 * Per-item content type for the search results grid; every item has the same (null) type.
 */
class SearchItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup has no result but still throws when index is outside items.
        items[index]
        return null
    }
}
