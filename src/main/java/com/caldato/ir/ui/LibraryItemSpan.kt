package com.caldato.ir.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.caldato.ir.data.Track

/**
 * Per-item span for the library grid: forwards the index and its track to [span].
 */
class LibraryItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Track) -> GridItemSpan,
    private val items: List<Track>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged so span can read grid facts such as the line span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
