/*
 * Wraps a per-item grid span function so a caller needs only the scope and an index.
 */
package com.caldato.ir.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PlaylistItemSpan(private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * Passes the scope through unchanged; an index outside items throws before span runs.
   */
  override fun invoke(s: LazyGridItemSpanScope, i: Int): GridItemSpan = span(s, i, items[i])
}
