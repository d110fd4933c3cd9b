// Stands in for the terminal SDK's magnetic-stripe binding that turns reader callbacks into events
// (the SDK is not available here).
package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.MagCardData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Each callback, from any thread, becomes one event on [events]; none is dropped, even before collection. */
class IMagStripeUiBindingImpl : IMagStripeUiBinding {
    private val channel = Channel<MagUiEvent>(Channel.UNLIMITED)
    val events: Flow<MagUiEvent> = channel.receiveAsFlow()

    override fun onCardSwiped(result: IMagStripeUiBinding.SwipeResult, cardData: MagCardData) {
        channel.trySend(MagUiEvent.CardSwiped(result, cardData))
    }
    override fun onPinInput(length: Int) { channel.trySend(MagUiEvent.PinInput(length)) }
    override fun onRequestUserPin(isOnline: Boolean) { channel.trySend(MagUiEvent.RequestUserPin(isOnline)) }
    override fun onPinResult(result: IBaseCardUiBinding.PinResult, pinBlock: String?) {
        channel.trySend(MagUiEvent.PinResult(result, pinBlock))
    }
    override fun onRequestOnline() { channel.trySend(MagUiEvent.RequestOnline) }

    sealed class MagUiEvent {
        data class PinInput(val length: Int) : MagUiEvent()
        data object RequestOnline : MagUiEvent()
        data class RequestUserPin(val isOnline: Boolean) : MagUiEvent()
        data class CardSwiped(val result: IMagStripeUiBinding.SwipeResult, val cardDate: MagCardData) : MagUiEvent()
        data class PinResult(val result: IBaseCardUiBinding.PinResult, val pinBlock: String?) : MagUiEvent()
    }
}
