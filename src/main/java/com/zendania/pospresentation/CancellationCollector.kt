/*
 * Turns a flow of cancel flags into action. Each true value, handled on the main thread, marks the
 * TransactionMain as cancelled and then calls its cancelAndFinish. False values do nothing beyond
 * the thread switch.
 */
package com.zendania.pospresentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Cancels and finishes the transaction on the main thread when the collected flag is true. */
internal class CancellationCollector(
    private val transactionMain: TransactionMain
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Switches to Main for every value, though only true acts.
        withContext(Dispatchers.Main) {
            if (value) {
                // Set before cancelAndFinish runs, so that path already observes the cancellation.
                transactionMain.isCanceled = true
                transactionMain.cancelAndFinish()
            }
        }
    }
}
