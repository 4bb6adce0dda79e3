/*
 * Serves as a contentType function that returns null for every item, so items get no content type.
 */
package com.caldato.ir.ui

internal object BrowseHomeNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
