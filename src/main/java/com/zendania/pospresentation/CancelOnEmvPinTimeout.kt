/*
 * Handles a PIN entry timeout by cancelling the view model's transaction and then telling its UI
 * binding that it ended with ENTER_PIN_TIMEOUT.
 */
package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding

/** Cancels the transaction and reports ENTER_PIN_TIMEOUT to the UI binding. */
internal suspend fun cancelOnEmvPinTimeout(
    transactionMain: TransactionMain
) {
    // Cancel first, so the timeout result is reported after the transaction stops.
    transactionMain.viewModel.cancel()
    transactionMain.viewModel.uiBinding.onTransactionComplete(
        IBaseCardUiBinding.TransactionResult.ENTER_PIN_TIMEOUT
    )
}
