/*
 * Turns an item-based content-type lambda into an index-based one; out-of-range indexes throw.
 */
package com.zendania.pospresentation.screens

private class SelectionItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any = contentType(items[index])
}
