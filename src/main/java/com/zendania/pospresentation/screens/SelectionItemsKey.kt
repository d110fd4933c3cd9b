/*
 * Maps a list index to the key of the item at that position; out-of-range indexes throw.
 */
package com.zendania.pospresentation.screens

private class SelectionItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any = key(items[index])
}
