package com.caldato.ir.ui

class PlaylistItemType(private val items: List<Any?>) : Function1<Int, Any?> {
  // The item is read, but no content type is reported.
  override fun invoke(i: Int): Any? {
    // Indexing still throws for an out-of-range index even though the result is discarded.
    items[i]
    return null
  }
}
