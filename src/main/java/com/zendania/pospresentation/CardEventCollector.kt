/*
 * Turns each EMV card UI event into actions on a TransactionMain: logging, blink control, PIN
 * length updates for the view model, and results pushed to TransactionMain._events. Heavy steps
 * run inside withContext(Dispatchers.IO), so emit suspends until they finish. PIN timeout and
 * cancel instead launch a separate IO coroutine and return at once. The isTimedOut and isCanceled
 * flags set here are read by OnlineRequestHandler after its lock, and it shares transactionData
 * with this class.
 */
package com.zendania.pospresentation

import android.util.Log


import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.pospresentation.TransactionMain.ProcessingResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Collects the EMV card UI events of a [TransactionMain]. */
class CardEventCollector(
    private val main: TransactionMain,
) : FlowCollector<EmvUiEvent> {

    /**
     * Called once per event in flow order, so a branch that suspends holds back the next event
     * until it returns.
     */
    override suspend fun emit(value: EmvUiEvent) {
        when(value) {
            is EmvUiEvent.ShowFinalAidSelect -> {
                Log.d(TransactionMain.TAG, "Show Final AID ${value.applicationLabel}")
            }
            is EmvUiEvent.RequestAidSelect -> {
                // No action needed
            }
            is EmvUiEvent.RequestUserPin -> withContext(Dispatchers.IO) {
                Log.d(TransactionMain.TAG, "Request User Pin")
                main.startIdleBlink()
                // Blocks this IO thread in lockPreAuth until the host answers the pre-auth check.
                main.handleSchemeResult()
            }
            is EmvUiEvent.PinInput -> {
                Log.d(TransactionMain.TAG, "PIN Length: ${value.length}")
                main.viewModel.emitPinLength(value.length)
            }
            is EmvUiEvent.PinResult -> {
                Log.d(TransactionMain.TAG, "Result: ${value.result}")
                Log.d(TransactionMain.TAG, "PinBlock present: ${value.pinBlock != null}")
                if (value.result == IBaseCardUiBinding.PinResult.TIME_OUT) {
                    Log.d(TransactionMain.TAG, "PIN entry timed out — routing to idle via ENTER_PIN_TIMEOUT")
                    // Set before the launch so the flag is already true when cancelOnEmvPinTimeout
                    // runs, and for any OnlineRequestHandler that checks it after waking from
                    // TransactionMain.lock().
                    main.isTimedOut = true
                    CoroutineScope(Dispatchers.IO).launch { cancelOnEmvPinTimeout(main) }
                    // Returning here skips storing the PIN block and the response code check
                    // below.
                    return
                }
                if (value.result == IBaseCardUiBinding.PinResult.CANCEL) {
                    Log.d(TransactionMain.TAG, "PIN entry cancelled — triggering cancellation")
                    main.isCanceled = true
                    CoroutineScope(Dispatchers.IO).launch { CancelAndFinish(main)() }
                    return
                }
                // A null pinBlock keeps whatever pinblock transactionData already holds.
                value.pinBlock?.let { main.transactionData.pinblock = it }
                // toIntOrNull turns a missing or non-numeric code into null, which matches neither
                // value; "75" or "075" parse to 75 and trigger RequestOnline, while "05" gives 5
                // and emits nothing.
                val responseCode = main.transactionData.responseCode?.toIntOrNull()
                if (responseCode == 75 || responseCode == 112) {
                    Log.d(TransactionMain.TAG, "Request Online: emit RequestOnline")
                    main.transactionData.transState = IBaseCardUiBinding.TransactionResult.SUCCESS
                    Log.d(TransactionMain.TAG, "Request Data: transState=${main.transactionData.transState}")
                    TransactionMain._events.emit(ProcessingResult.RequestOnline(main.transactionData))
                }
            }
            is EmvUiEvent.RequestOnline -> {
                // The online request runs on IO, and emit waits for it to finish, as for a swipe.
                withContext(Dispatchers.IO) {
                    OnlineRequest(main).invoke()
                }
            }
            is EmvUiEvent.CardDetected -> {
                main.viewModel.onTransactionProgressed()
                main.isContactlessTransaction = value.isContactless
                if (value.isContactless) {
                    main.startProgressiveBlink()
                } else {
                    main.stopIdleBlink()
                }
            }
            is EmvUiEvent.TransactionComplete -> withContext(Dispatchers.IO) {
                Log.d(TransactionMain.TAG, "Card Data received")
                main.handleTransactionComplete(value)
            }
        }
    }
}
