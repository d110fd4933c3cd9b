/*
 * Suspend step that shows the navigation bar again 600 ms after it starts, unless cancelled first.
 */
package com.zendania.pospresentation

import kotlinx.coroutines.delay

/** Waits briefly, then shows the nav bar. */
internal suspend fun navBarRestoreSequence() {
    // The 600 ms wait comes first; cancelling during it skips showing the bar.
    delay(600)
    TransactionMain.applyNavBarVisibility(true)
}
