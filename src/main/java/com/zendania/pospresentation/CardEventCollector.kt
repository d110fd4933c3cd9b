package com.zendania.pospresentation

import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.pospresentation.TransactionMain.ProcessingResult
import com.zendania.pospresentation.entities.enums.OnlineProcessingResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Collects the EMV card UI events of a [TransactionMain]. */
class CardEventCollector(
    private val main: TransactionMain,
) : FlowCollector<EmvUiEvent> {

    /**
     * Each branch runs inside emit, so a branch that suspends (the wait after a PIN request, the
     * wait on the online gate) holds back the next event until it returns.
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
                main.viewModel.setProgressiveBlinkLevel(1)
                val contactlessTimeoutMs = AppTimeoutConfig.getTimeouts(main)
                // Offset the vibration from the screen blink when both are enabled.
                val vibrationDelayMs = if (
                    CardPresentationFragment.screenBlinkEnabled &&
                    CardPresentationFragment.vibrationEnabled) {
                    // Vibration starts half a second after the blink, so the two do not begin
                    // together.
                    500L
                } else {
                    0L
                }
                main.viewModel.startScreenBlink(
                    enabled = CardPresentationFragment.screenBlinkEnabled,
                    mainScope = main.lifecycleScope,
                    levelUpdates = { phase ->
                        main.viewModel.setProgressiveBlinkLevel(phase.screenLevel)
                    }
                )
                main.viewModel.startVibrationSequence(
                    enabled = CardPresentationFragment.vibrationEnabled,
                    startDelayMs = vibrationDelayMs,
                    level1AtMs = contactlessTimeoutMs
                        ?: TimeoutManager.DEFAULT_PIN_SECONDS * 1000L
                )
                // With a timeout of 30, for example, level 2 is shown at once and level 3 follows
                // 30 000 ms later unless the transaction was authorized in the meantime.
                if (contactlessTimeoutMs != null) {
                    main.viewModel.setProgressiveBlinkLevel(2)
                    delay(contactlessTimeoutMs.toLong() * 1000L)
                    // isAuthorized is set when TransactionComplete arrives, so the escalation is
                    // skipped once card data has come in.
                    if (!main.isAuthorized) {
                        main.viewModel.setProgressiveBlinkLevel(3)
                    }
                } else {
                    // Without a contactless timeout, escalate to critical after 2s.
                    delay(2000L)
                    if (!main.isAuthorized) {
                        main.viewModel.setProgressiveBlinkLevel(3)
                        main.viewModel.escalateVibrationToCritical()
                    }
                }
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
                    // The flag is set before the handler is launched, so the online branch sees it
                    // when it wakes from the gate.
                    main.isTimedOut = true
                    // Launched in its own scope so emit returns without waiting for the timeout
                    // handling; the return also keeps any PIN block from being stored.
                    CoroutineScope(Dispatchers.IO).launch { main.doPinTimeout() }
                    return
                }
                if (value.result == IBaseCardUiBinding.PinResult.CANCEL) {
                    Log.d(TransactionMain.TAG, "PIN entry cancelled — triggering cancellation")
                    // Set before launching so a pending online request stops after the gate is
                    // released.
                    main.isCanceled = true
                    CoroutineScope(Dispatchers.IO).launch { main.doPinCancel() }
                    return
                }
                // An absent PIN block leaves any stored one in place.
                value.pinBlock?.let { main.transactionData.pinblock = it }
                val responseCode = main.transactionData.responseCode?.toIntOrNull()
                // A null or non-numeric response code matches neither value, so no online request
                // is emitted here.
                if (responseCode == 75 || responseCode == 112) {
                    Log.d(TransactionMain.TAG, "Request Online: emit RequestOnline")
                    main.transactionData.transState = IBaseCardUiBinding.TransactionResult.SUCCESS
                    Log.d(TransactionMain.TAG, "Request Data: transState=${main.transactionData.transState}")
                    TransactionMain._events.emit(ProcessingResult.RequestOnline(main.transactionData))
                }
            }
            is EmvUiEvent.RequestOnline -> {
                withContext(Dispatchers.IO) {
                    Log.d(TransactionMain.TAG, "Request Online")
                    // Without track2 the branch ends with no event and never waits on the gate.
                    val result = main.viewModel.checkCardSchemeEntryPermissions(main.transactionData.track2 ?: return@withContext)
                    if (result == TmsValidationResult.PASSED) {
                        main.transactionData.transState = IBaseCardUiBinding.TransactionResult.SUCCESS
                        // The gate is armed before RequestOnline is emitted, so a listener that
                        // releases it in response finds it armed.
                        TransactionMain.armOnlineGate()
                        TransactionMain._events.emit(ProcessingResult.RequestOnline(main.transactionData))
                    } else {
                        withContext(Dispatchers.Main) {
                            // Android toasts need the main thread, hence the switch away from IO.
                            TmsErrorToast(main, result).show()
                        }
                        Log.d(TransactionMain.TAG, "TMS Error: $result")
                        // A failed TMS check restarts card detection and returns before the gate
                        // is awaited.
                        main.viewModel.checkCard()
                        return@withContext
                    }
                    // Block until the online gate is released
                    TransactionMain.lock()
                    // Stop if the PIN entry timed out or was cancelled
                    if (main.isTimedOut || main.isCanceled) {
                        return@withContext
                    }
                    // With no online result, authCode and responseCode become null and the state
                    // falls to TERMINATED.
                    main.transactionData.authCode = TransactionMain.onlineResultData?.authCode
                    main.transactionData.responseCode = TransactionMain.onlineResultData?.authRespCode
                    main.transactionData.transState =
                        when (TransactionMain.onlineResultData?.eOnlineResult) {
                            // Matching is by ordinal, so reordering OnlineProcessingResult changes
                            // this mapping.
                            OnlineProcessingResult.ONLINE_APPROVE.ordinal -> IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE
                            OnlineProcessingResult.ONLINE_DECLINE.ordinal -> IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE
                            OnlineProcessingResult.CANCELED.ordinal -> IBaseCardUiBinding.TransactionResult.CANCELED
                            else -> IBaseCardUiBinding.TransactionResult.TERMINATED
                        }
                    OnlineProcessingResult.entries[TransactionMain.onlineResultData?.eOnlineResult
                        ?: OnlineProcessingResult.TERMINATED.ordinal]
                    Log.d(TransactionMain.TAG, "Receipt: transState=${main.transactionData.transState}")
                    TransactionMain._events.emit(ProcessingResult.Completed(main.transactionData))
                    Log.d(TransactionMain.TAG, "Response: responseCode=${main.transactionData.responseCode}")
                    // Finished only after Completed has been emitted.
                    main.finish()
                }
            }
            is EmvUiEvent.CardDetected -> {
                main.viewModel.onTransactionProgressed()
                // Contactless cards start the progressive blink; contact cards only stop the idle
                // blink.
                main.isContactlessTransaction = value.isContactless
                if (value.isContactless) {
                    main.startProgressiveBlink()
                } else {
                    main.stopIdleBlink()
                }
            }
            is EmvUiEvent.TransactionComplete -> withContext(Dispatchers.IO) {
                // postValue is used because this branch runs on the IO dispatcher.
                main.viewModel._progress.postValue("")
                // Set before the response is built, so a PIN-request branch still waiting stops
                // escalating.
                main.isAuthorized = true

                Log.d(TransactionMain.TAG, "Card Data received")

                main.transactionData = main.mainViewModel.createTransactionResponse(
                    value.cardData,
                    value.tlvData,
                    value.tlvTagsStored
                )

                // A missing or non-numeric code becomes 99, so only an actual 75 leads to the
                // failure screen.
                val rcInt = main.transactionData.responseCode?.toIntOrNull() ?: 99

                if (rcInt == 75) {
                    main.mainViewModel.disconnectSdk()
                    main.mainViewModel.showFailedOverscreen()
                }
            }
        }
    }
}
