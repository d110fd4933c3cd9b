/*
 * Runs the online authorization step of a card transaction against the shared TransactionMain
 * state. It first checks the card scheme, using the typed PAN for manual entry or freshly read
 * card data otherwise. A failed check terminates the transaction, shows a toast and emits
 * Completed before cancelAndFinish. On success it arms the online gate, emits RequestOnline and
 * calls lock(), then reads the static onlineResultData. Manual entries map that result to a final
 * state and finish. Card entries allow one PIN re-entry on an auth response code of 75 or an
 * online result value of 112, decline on a repeat, and then import the online results.
 */
package com.zendania.pospresentation

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; all reads and writes go through main and TransactionMain's static
 * members, such as onlineResultData and _events.
 */
class OnlineRequest(private val main: TransactionMain) {
    suspend operator fun invoke() {
        Log.d(TransactionMain.TAG, "Request Online")

        // Manual entry has no card to read, so getCardData is skipped and the scheme check below
        // uses the typed PAN instead.
        val isManual = main.transactionData.entryMode == CardType.MAN
        if (!isManual)
            main.transactionData = main.viewModel.getCardData(main.transactionData)
        Log.d(TransactionMain.TAG, "Request Data: entryMode=${main.transactionData.entryMode}")
        val result = if (isManual) {
            main.viewModel.checkManualEntryCardScheme(main.transactionData.pan)
        } else {
            // Blinking is stopped only for contactless card reads; manual entry never reaches this
            // call.
            if (main.isContactlessTransaction) {
                main.stopProgressiveBlink()
            }
            main.viewModel.checkCardSchemeEntryPermissions()
        }
        Log.d(
            TransactionMain.TAG,
            "Request Online checkCardSchemeEntryPermissions result: $result"
        )

        if (result == TmsValidationResult.PASSED) {
            Log.d(TransactionMain.TAG, "Request Online: emit RequestOnline")

            main.transactionData.transState =
                IBaseCardUiBinding.TransactionResult.SUCCESS

            Log.d(TransactionMain.TAG, "Request Data: transState=${main.transactionData.transState}")

            TransactionMain.armOnlineGate()
            TransactionMain
                ._events
                .emit(
                    TransactionMain
                        .ProcessingResult
                        .RequestOnline(main.transactionData)
                )
            // When lock() returns, the code below depends on TransactionMain.onlineResultData; if
            // it is still null, manual entry ends TERMINATED and card entry imports null with
            // shouldAdvanceTags false.
            TransactionMain.lock()
            Log.d(TransactionMain.TAG, "After return from block")
            // A timeout or cancel during the wait leaves transactionData as it was and emits no
            // Completed event from here.
            if (main.isTimedOut||main.isCanceled) {
                return
            }
            if (isManual) {
                main.transactionData.authCode = TransactionMain.onlineResultData?.authCode ?: ""
                main.transactionData.responseCode = TransactionMain.onlineResultData?.authRespCode
                // Maps the stored ordinal back to a result, e.g. ONLINE_DECLINE.ordinal gives
                // ONLINE_DECLINE; any other value, REENTER_PIN included, or a null result gives
                // TERMINATED.
                val result =
                    when (TransactionMain.onlineResultData?.eOnlineResult) {
                        OnlineProcessingResult.ONLINE_APPROVE.ordinal ->
                            IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE

                        OnlineProcessingResult.ONLINE_DECLINE.ordinal ->
                            IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE

                        OnlineProcessingResult.CANCELED.ordinal ->
                            IBaseCardUiBinding.TransactionResult.CANCELED

                        else -> IBaseCardUiBinding.TransactionResult.TERMINATED
                    }
                main.transactionData.transState = result
                main.flashTransactionResult(
                    main.transactionData.transState
                        ?: IBaseCardUiBinding.TransactionResult.TERMINATED
                )
                TransactionMain
                    ._events
                    .emit(
                        TransactionMain
                            .ProcessingResult
                            .Completed(main.transactionData)
                    )
                main.finish()
                return
            } else {
                val shouldAdvanceTags =
                    TransactionMain.onlineResultData != null

                // responseCode here holds the online result ordinal as text, so is112 tests that
                // ordinal while is75 tests authRespCode; with no result data the text is "null"
                // and both checks are false.
                main.transactionData.responseCode =
                    "${TransactionMain.onlineResultData?.eOnlineResult}"

                val is75 = TransactionMain.onlineResultData?.authRespCode?.toIntOrNull() == 75
                val is112 =
                    main.transactionData.responseCode?.toIntOrNull() == 112
                if (is75 || is112) {
                    // The first 75 or 112 rewrites the result to REENTER_PIN and starts PIN entry
                    // on the IO dispatcher without waiting for it; a repeat after isPinRetried is
                    // set declines instead.
                    if (!main.isPinRetried) {
                        // mark first-time attempt to avoid infinite loop
                        TransactionMain.onlineResultData?.eOnlineResult =
                            OnlineProcessingResult.REENTER_PIN.ordinal
                        main.isPinRetried = true

                        // Perform PIN re-entry
                        main.lifecycleScope.launch(Dispatchers.IO) {
                            main.viewModel.requestUserPin()
                        }
                    } else {
                        // Card data is read again before the decline values are copied in, so
                        // those fields overwrite whatever getCardData returns.
                        main.transactionData = main.viewModel.getCardData(main.transactionData)
                        // second failure: decline
                        main.transactionData.authCode =
                            TransactionMain.onlineResultData?.authCode ?: ""
                        main.transactionData.responseCode =
                            TransactionMain.onlineResultData?.authRespCode
                        main.transactionData.transState =
                            IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE
                        Log.d(TransactionMain.TAG, "Receipt: transState=${main.transactionData.transState}")
                        main.flashTransactionResult(IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE)
                        TransactionMain
                            ._events
                            .emit(
                                TransactionMain
                                    .ProcessingResult
                                    .Completed(main.transactionData)
                            )
                        main.finish()
                    }
                }
                // Reached on every card-entry path, including after the retry launch and after
                // finish() in the decline branch.
                main.viewModel.importOnlineResults(
                    TransactionMain.onlineResultData,
                    shouldAdvanceTags
                )
                delay(1000)
            }
        } else {
            main.transactionData.transState =
                IBaseCardUiBinding.TransactionResult.TERMINATED

            // Toast must be built and shown on the main thread, so this switches to
            // Dispatchers.Main whatever the caller's dispatcher is.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    main,
                    "Error: ${result.result}",
                    Toast.LENGTH_SHORT
                ).show()
            }
            main.flashDeclined()
            Log.d(TransactionMain.TAG, "Transaction Data: transState=${main.transactionData.transState}")

            Log.d(
                TransactionMain.TAG,
                "Request Online: emit Completed (scheme declined) + cancelAndFinish()"
            )
            TransactionMain
                ._events
                .emit(
                    TransactionMain
                        .ProcessingResult
                        .Completed(main.transactionData)
                )
            main.cancelAndFinish()
        }
    }
}
