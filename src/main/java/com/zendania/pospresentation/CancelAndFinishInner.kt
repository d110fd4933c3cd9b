package com.zendania.pospresentation

import com.zendania.pospresentation.viewmodel.TransactionViewModel

/** Background body of [TransactionMain.cancelAndFinish]: cancels the transaction of [viewModel]. */
internal suspend fun cancelAndFinishInner(viewModel: TransactionViewModel) {
    // This only cancels; finishing the screen is not done here.
    viewModel.cancel()
}
