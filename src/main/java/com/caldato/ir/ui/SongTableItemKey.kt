/*
 * Adapts an (index, track) key function into one taking only the index, looking the track up in
 * items.
 */
package com.caldato.ir.ui

import com.caldato.ir.data.Track

class SongTableItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
