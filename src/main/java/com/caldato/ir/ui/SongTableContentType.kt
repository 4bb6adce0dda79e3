/*
 * Reports a null content type for every row, though indexing still throws on out-of-range
 * positions.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.Track

class SongTableContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
