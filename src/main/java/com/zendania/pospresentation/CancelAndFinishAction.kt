/*
 * Wraps the transaction's cancel-and-finish step as a suspendable callable object.
 */
package com.zendania.pospresentation

internal class CancelAndFinishAction(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.cancelAndFinish()
    }
}
