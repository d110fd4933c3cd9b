/*
 * Cancels and finishes the transaction once swiped-card PIN entry times out or is cancelled.
 */
package com.zendania.pospresentation

internal class CancelOnMagPinTimeout(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.cancelAndFinish()
    }
}
