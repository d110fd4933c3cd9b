/*
 * Starts a transaction each time the SDK reports that it is bound. The transaction is initialised
 * in the view model, and then the card flow begins on IO. False values are ignored.
 */
package com.zendania.pospresentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SdkBindedCollector(private val main: TransactionMain) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            main.viewModel.initTransaction(main.transactionData)
            withContext(Dispatchers.IO) {
                StartCardFlow(main).invoke()
            }
        }
    }
}
