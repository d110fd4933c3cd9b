/*
 * Pushes a transaction's type, amount and currency to the Topwise customer display, calling init
 * with the context before every show; a null SDK or display manager skips both calls.
 */
package com.zendania.pospresentation.screens

import android.content.Context
import android.graphics.Bitmap
import com.zendania.posfactory.posfactory.PosSdkFactory

internal fun showTransactionOnCustomerDisplay(
    context: Context,
    typeLabel: String,
    cleanAmount: String,
    currencyCode: String,
    currencyIcon: Bitmap?
) {
    // runCatching swallows any exception, so display failures never reach the caller.
    runCatching {
        val sdk =
            PosSdkFactory.getPosSdk(PosSdkFactory.SdkName.Topwise)
        val customerDisplayManager = sdk?.getSdkManager()?.getCustomerDisplayManager()
        customerDisplayManager?.let {
            it.init(context)
            it.showTransaction(typeLabel, cleanAmount,currencyCode,currencyIcon)
        }
    }
}
