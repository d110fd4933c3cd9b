// Stands in for the terminal SDK's magnetic-stripe reader callback interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

import com.zendania.poscontractor.sdkbinding.models.MagCardData

interface IMagStripeUiBinding {
    fun onCardSwiped(result: SwipeResult, cardData: MagCardData)
    fun onPinInput(length: Int)
    fun onRequestUserPin(isOnline: Boolean)
    fun onPinResult(result: IBaseCardUiBinding.PinResult, pinBlock: String?)
    fun onRequestOnline()

    enum class SwipeResult { SUCCESS, READ_ERROR, NO_TRACK2 }
}
