/*
 * Suspend callable that forwards to the main transaction's cancelAndFinish.
 */
package com.zendania.pospresentation

class CancelAndFinish(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.cancelAndFinish()
    }
}
