/*
 * Each call replaces the shared selection with this item; repeated clicks leave the value
 * unchanged.
 */
package com.zendania.pospresentation.screens

import androidx.compose.runtime.MutableState

/** Bottom sheet item click: update [selectedItem]. */
private class SelectItemAction2(
    private val item: String,
    private val selectedItem: MutableState<String?>
) : () -> Unit {

    override operator fun invoke() {
        selectedItem.value = item
    }
}
