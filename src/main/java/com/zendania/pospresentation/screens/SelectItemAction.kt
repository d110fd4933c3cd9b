/*
 * Binds one row string to the shared selection state, so each invocation overwrites the previous
 * choice with that row.
 */
package com.zendania.pospresentation.screens

import androidx.compose.runtime.MutableState

/** Bottom sheet row click: update [selectedItem]. */
private class SelectItemAction(
    private val item: String,
    private val selectedItem: MutableState<String?>
) : () -> Unit {

    override operator fun invoke() {
        selectedItem.value = item
    }
}
