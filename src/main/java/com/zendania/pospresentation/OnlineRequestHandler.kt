/*
 * Runs the online authorization step for a card read: checks track2 against TMS rules, arms the
 * online gate and emits RequestOnline, then suspends in TransactionMain.lock() until the gate is
 * released. Afterwards it copies TransactionMain.onlineResultData into transactionData, emits
 * Completed and finishes the activity, unless isTimedOut or isCanceled was set meanwhile. A failed
 * check shows a toast and restarts card checking instead.
 */
package com.zendania.pospresentation

import android.util.Log

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OnlineRequestHandler(
    private val main: TransactionMain,
) {

    suspend fun process() {
        Log.d(TransactionMain.TAG, "Request Online")
        // A null track2 returns at once, with no toast, event or card check.
        val result = main.viewModel.checkCardSchemeEntryPermissions(main.transactionData.track2 ?: return)
        if (result == TmsValidationResult.PASSED) {
            main.transactionData.transState = IBaseCardUiBinding.TransactionResult.SUCCESS
            // Armed before RequestOnline is emitted, so the gate exists before any receiver of
            // that event can answer.
            TransactionMain.armOnlineGate()
            TransactionMain._events.emit(ProcessingResult.RequestOnline(main.transactionData))
        } else {
            // Toast.makeText needs a Looper thread, hence the switch to Main.
            withContext(Dispatchers.Main) {
                TmsErrorToast(main, result).show()
            }
            Log.d(TransactionMain.TAG, "TMS Error: $result")
            main.viewModel.checkCard()
            return
        }
        // Block until the online gate is released
        TransactionMain.lock()
        // Stop if the PIN entry timed out or was cancelled
        if (main.isTimedOut || main.isCanceled) {
            return
        }
        main.transactionData.authCode = TransactionMain.onlineResultData?.authCode
        main.transactionData.responseCode = TransactionMain.onlineResultData?.authRespCode
        // Maps the integer eOnlineResult by ordinal: a value equal to ONLINE_DECLINE.ordinal gives
        // ONLINE_DECLINE, while null onlineResultData or any unmatched number gives TERMINATED.
        main.transactionData.transState =
            when (TransactionMain.onlineResultData?.eOnlineResult) {
                OnlineProcessingResult.ONLINE_APPROVE.ordinal -> IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE
                OnlineProcessingResult.ONLINE_DECLINE.ordinal -> IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE
                OnlineProcessingResult.CANCELED.ordinal -> IBaseCardUiBinding.TransactionResult.CANCELED
                else -> IBaseCardUiBinding.TransactionResult.TERMINATED
            }
        OnlineProcessingResult.entries.getOrElse(TransactionMain.onlineResultData?.eOnlineResult
            ?: OnlineProcessingResult.TERMINATED.ordinal) { OnlineProcessingResult.TERMINATED }
        Log.d(TransactionMain.TAG, "Receipt: transState=${main.transactionData.transState}")
        TransactionMain._events.emit(ProcessingResult.Completed(main.transactionData))
        Log.d(TransactionMain.TAG, "Response: responseCode=${main.transactionData.responseCode}")
        main.finish()
    }
}
