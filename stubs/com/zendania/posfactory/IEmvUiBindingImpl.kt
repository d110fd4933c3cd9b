// Stands in for the terminal SDK's EMV binding that turns reader callbacks into events
// (the SDK is not available here).
package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Each callback, from any thread, becomes one event on [events]; none is dropped, even before collection. */
class IEmvUiBindingImpl : IBaseCardUiBinding {
    /**
     * The channel is never closed, so a collector of events keeps waiting after
     * TransactionComplete instead of finishing.
     */
    private val channel = Channel<EmvUiEvent>(Channel.UNLIMITED)
    /**
     * With receiveAsFlow, two collectors split the events between them, so each event reaches only
     * one of them.
     */
    val events: Flow<EmvUiEvent> = channel.receiveAsFlow()

    override fun onCardDetected(isContactless: Boolean) { channel.trySend(EmvUiEvent.CardDetected(isContactless)) }
    override fun onRequestAidSelect(aids: List<String>) { channel.trySend(EmvUiEvent.RequestAidSelect(aids)) }
    override fun onShowFinalAidSelect(applicationLabel: String) { channel.trySend(EmvUiEvent.ShowFinalAidSelect(applicationLabel)) }
    override fun onRequestUserPin(isOnline: Boolean) { channel.trySend(EmvUiEvent.RequestUserPin(isOnline)) }
    override fun onPinInput(length: Int) { channel.trySend(EmvUiEvent.PinInput(length)) }
    override fun onPinResult(result: IBaseCardUiBinding.PinResult, pinBlock: String?) {
        channel.trySend(EmvUiEvent.PinResult(result, pinBlock))
    }
    override fun onRequestOnline() { channel.trySend(EmvUiEvent.RequestOnline) }
    override fun onTransactionComplete(result: IBaseCardUiBinding.TransactionResult) {
        channel.trySend(EmvUiEvent.TransactionComplete(result))
    }

    sealed class EmvUiEvent {
        data class ShowFinalAidSelect(val applicationLabel: String) : EmvUiEvent()
        data class RequestAidSelect(val aids: List<String>) : EmvUiEvent()
        data class RequestUserPin(val isOnline: Boolean) : EmvUiEvent()
        data class PinInput(val length: Int) : EmvUiEvent()
        data class PinResult(val result: IBaseCardUiBinding.PinResult, val pinBlock: String?) : EmvUiEvent()
        data object RequestOnline : EmvUiEvent()
        data class CardDetected(val isContactless: Boolean) : EmvUiEvent()
        data class TransactionComplete(val result: IBaseCardUiBinding.TransactionResult) : EmvUiEvent()
    }
}
