/*
 * Checks, after a card is read, whether its scheme may be used, and then either moves to PIN entry
 * or ends the transaction. On a pass it loads the card data, emits a PreAuthCheck event between
 * arming and locking the pre-auth gate, and reads the shared preAuthAllowed flag to choose between
 * aborting PIN entry and opening the PIN screen. On a failure it shows the error, cancels, and
 * emits a Completed event carrying a TERMINATED record before finishing.
 */
package com.zendania.pospresentation

import android.util.Log
import android.widget.Toast

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Handles the scheme-check result after a card is read.
 */
internal suspend fun TransactionMain.handleSchemeResult() {
    Log.d(TransactionMain.TAG, "Enter User Pin")
    val checkDataResult = viewModel.checkCardSchemeEntryPermissions()
    if (checkDataResult == TmsValidationResult.PASSED) {
        transactionData = viewModel.getCardData(transactionData)

        // Cleared before the event so a value left over from an earlier transaction is not read
        // below; only false aborts, so a flag still null here goes on to PIN entry.
        TransactionMain.preAuthAllowed = null
        TransactionMain.armPreAuthGate()
        // The gate is armed before this event is emitted and locked after it, and preAuthAllowed
        // is read only once lockPreAuth has returned.
        TransactionMain._events.emit(TransactionMain.ProcessingResult.PreAuthCheck(transactionData))
        TransactionMain.lockPreAuth()

        // A timeout or cancel during the pre-auth step skips both the abort and the PIN screen.
        if (isTimedOut || isCanceled) {
            return
        }

        if (TransactionMain.preAuthAllowed == false) {
            Log.d(TransactionMain.TAG, "Pre-auth declined before PIN — aborting PIN so the kernel completes")
                viewModel.abortPinEntry()
                return
        } else {
            withContext(Dispatchers.Main) {
                    NavigateToEnterPin(this@handleSchemeResult)()
            }
        }
        delay(2000L)
    } else {
        // Replaced by TERMINATED once the card data is reloaded, so the emitted record reports
        // TERMINATED.
        transactionData.transState = IBaseCardUiBinding.TransactionResult.SCHEME_NOT_FOUND
        withContext(Dispatchers.Main) {
            Toast.makeText(this@handleSchemeResult, "Error: ${checkDataResult.result}", Toast.LENGTH_SHORT).show()

        }
        cancelAndFinish()
        transactionData = viewModel.getCardData(transactionData)
        // With no online result, authCode falls back to an empty string and responseCode stays
        // null.
        transactionData.authCode = TransactionMain.onlineResultData?.authCode ?: ""
        transactionData.responseCode = TransactionMain.onlineResultData?.authRespCode
        transactionData.transState = IBaseCardUiBinding.TransactionResult.TERMINATED
        Log.d(
            TransactionMain.TAG,
            "Receipt: result=${IBaseCardUiBinding.TransactionResult.TERMINATED}, responseCode=${transactionData.responseCode}"
        )
        TransactionMain._events.emit(TransactionMain.ProcessingResult.Completed(transactionData))
        finish()
        delay(2000L)
    }
}
