/*
 * Reacts to magnetic-stripe UI events by updating the transaction data held on TransactionMain and
 * driving its view model and navigation. A swipe stores the track data and entry mode. A later PIN
 * request checks track 2 against the scheme's entry permissions before opening the PIN screen. A
 * PIN result either records the PIN block or cancels the transaction. Failures show a toast on the
 * main thread and call checkCard again, as the card flow does when it starts.
 */
package com.zendania.pospresentation

import android.util.Log
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.CardType
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.posfactory.IMagStripeUiBindingImpl.MagUiEvent
import com.zendania.pospresentation.entities.enums.CvmResult
import com.zendania.pospresentation.screens.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class MagUiEventCollector(private val main: TransactionMain) : FlowCollector<MagUiEvent> {
    override suspend fun emit(event: MagUiEvent) {
        when (event) {
            is MagUiEvent.PinInput -> {
                Log.d(TransactionMain.TAG, "PIN Length: ${event.length}")
            }

            MagUiEvent.RequestOnline -> {
                // The online request runs on the IO dispatcher, and this emit does not return
                // until it completes.
                withContext(Dispatchers.IO) {
                    OnlineRequest(main).invoke()
                }
            }

            is MagUiEvent.RequestUserPin -> {
                Log.d(TransactionMain.TAG, "Enter User Pin")
                // Without a stored track 2, nothing is checked or navigated, and only the delay
                // below runs.
                main.transactionData.track2?.let { track ->
                    val tmsResult: TmsValidationResult = main.viewModel.checkCardSchemeEntryPermissions(track)
                    if (tmsResult != TmsValidationResult.PASSED) {
                        // The toast is shown on the main thread, and checkCard is then called so
                        // another card can be presented.
                        withContext(Dispatchers.Main) {
                            TmsErrorToast(main, tmsResult).show()
                        }
                        Log.d(TransactionMain.TAG, "TMS Error: $tmsResult")
                        main.viewModel.checkCard()
                    } else {
                        main.navController.navigate(Screen.EnterPin.route)
                    }
                }
                // Every PIN request holds this collector for two seconds, whichever branch ran.
                delay(2000)
            }

            is MagUiEvent.CardSwiped -> {
                main.viewModel.onTransactionProgressed()
                // Card data is stored before the swipe result is checked, so a failed swipe still
                // overwrites the previously stored tracks.
                main.transactionData.track2 = event.cardDate.track2
                main.transactionData.track1 = event.cardDate.track1
                main.transactionData.track3 = event.cardDate.track3
                main.transactionData.pan = event.cardDate.pan
                main.transactionData.expDate = event.cardDate.expiryDate
                // When isFallback is set, the entry mode is FALLBACK; every other swipe is
                // recorded as MAG.
                if (event.cardDate.isFallback) {
                    main.transactionData.entryMode = CardType.FALLBACK
                } else {
                    main.transactionData.entryMode = CardType.MAG
                }

                Log.d(TransactionMain.TAG, "CardSwiped: ${event.result}")
                if (event.result != IMagStripeUiBinding.SwipeResult.SUCCESS) {
                    withContext(Dispatchers.Main) {
                        MagSwipeErrorToast(main, event).show()
                    }
                    Log.d(TransactionMain.TAG, "TMS Error: ${event.result}")
                    main.viewModel.checkCard()
                }
            }

            is MagUiEvent.PinResult -> {
                Log.d(TransactionMain.TAG, "PinResult: ${event.result}")
                if (event.result == IBaseCardUiBinding.PinResult.TIME_OUT ||
                    event.result == IBaseCardUiBinding.PinResult.CANCEL) {
                    // Timed out or cancelled PIN entry: cancel the transaction off the main thread.
                    Log.d(TransactionMain.TAG, "Mag PIN entry timed out — triggering timeout cancellation")
                    // The flag is set before the cancellation is launched, so it is already set
                    // when cancellation begins.
                    main.isTimedOut = true
                    // The cancellation is launched in a new scope and not awaited, so emit returns
                    // at once and the job does not belong to the collector's coroutine.
                    CoroutineScope(Dispatchers.IO).launch {
                        CancelOnMagPinTimeout(main).invoke()
                    }
                    // Returning here skips the PIN block handling below for timed-out or cancelled
                    // entry.
                    return
                }
                if (event.result == IBaseCardUiBinding.PinResult.SUCCESS) {
                    main.transactionData.onlinePinEntered = true
                }
                // Any PIN block sets the CVM to online PIN, whatever the result code; a SUCCESS
                // without a block only sets onlinePinEntered.
                event.pinBlock?.let { pinBlock ->
                    main.transactionData.pinblock = pinBlock
                    main.transactionData.cvmResult = CvmResult.ONLINE_PIN
                }
            }
        }
    }
}
