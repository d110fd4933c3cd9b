/*
 * Fallback key lambda that returns null for every item, whatever its value.
 */
package com.zendania.pospresentation.screens

private object SelectionItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
