/*
 * Turns a list index into a content type by passing the item at that index to contentType.
 */
package com.caldato.ir.ui

internal class BrowseHomeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
