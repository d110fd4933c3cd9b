/*
 * Reacts to the EMV kernel's transaction-complete event in one of three ways. Read-card and PIN
 * timeouts stop the blink jobs, turn the LEDs off and finish without a receipt. A fallback result
 * shows an error and restarts card detection in place. Any other result is copied into
 * transactionData with the online auth data, flashed on the LEDs and emitted as Completed before
 * finishing.
 */
package com.zendania.pospresentation

import android.util.Log
import android.widget.Toast

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.posfactory.IEmvUiBindingImpl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun TransactionMain.handleTransactionComplete(event: IEmvUiBindingImpl.EmvUiEvent.TransactionComplete) {
    if (event.result == IBaseCardUiBinding.TransactionResult.READ_CARD_TIMEOUT
        || event.result == IBaseCardUiBinding.TransactionResult.ENTER_PIN_TIMEOUT
    ) {
        // The blink jobs are cancelled and cleared before the LEDs are switched off.
        Log.d(TransactionMain.TAG, "Timeout (${event.result}) — returning to idle, no receipt")
        idleBlinkJob?.cancel()
        idleBlinkJob = null
        progressiveBlinkJob?.cancel()
        progressiveBlinkJob = null
        TransactionMain.turnOffAllLeds()
        finish()
        return
    }
    // Checked only after the timeout branch, so timeout results still finish even when these flags
    // are set.
    if (isTimedOut || isCanceled) {
        return
    }
    if (isContactlessTransaction) {
        stopProgressiveBlink()
    }
    Log.d(TransactionMain.TAG, "Complete Result: ${event.result}")
    // Fallback keeps the activity open: after one second it restarts card checking and the idle
    // blink so the card can be presented again.
    if (event.result == IBaseCardUiBinding.TransactionResult.FALLBACK) {
        withContext(Dispatchers.Main) {

            Toast.makeText(this@handleTransactionComplete, "Card read error, fallback", Toast.LENGTH_SHORT).show()

                    }
        Log.d("ZENDANIA", "EMV Error: ${event.result}")
        delay(1000L)
        viewModel.checkCard()
        startIdleBlink()
        return
    }

    transactionData = viewModel.getCardData(transactionData)
    transactionData.authCode = TransactionMain.onlineResultData?.authCode ?: ""
    transactionData.responseCode = TransactionMain.onlineResultData?.authRespCode
    // The kernel's result becomes the receipt state; authCode is empty and responseCode is null
    // when there is no online result.
    transactionData.transState = event.result

    Log.d(
        TransactionMain.TAG,
        "Receipt: result=${event.result}, responseCode=${transactionData.responseCode}"
    )

    // The LEDs show the result before Completed is emitted and the activity finishes.
    flashTransactionResult(event.result)
    TransactionMain._events.emit(TransactionMain.ProcessingResult.Completed(transactionData))
    finish()
}
