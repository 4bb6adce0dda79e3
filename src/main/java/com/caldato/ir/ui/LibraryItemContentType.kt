package com.caldato.ir.ui

import com.caldato.ir.data.Track

/**
 * Per-item content type for the library grid; every item has the same (null) type.
 */
class LibraryItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup has no result but still throws when index is outside items, so a bad index
        // fails here as it does in the key and span.
        items[index]
        return null
    }
}
