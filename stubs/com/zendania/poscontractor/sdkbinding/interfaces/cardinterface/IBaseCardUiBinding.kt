// Stands in for the terminal SDK's EMV reader callback interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

interface IBaseCardUiBinding {
    fun onCardDetected(isContactless: Boolean)
    /** Application labels of the card's applications. */
    fun onRequestAidSelect(aids: List<String>)
    fun onShowFinalAidSelect(applicationLabel: String)
    fun onRequestUserPin(isOnline: Boolean)
    fun onPinInput(length: Int)
    /** [pinBlock] as upper-case hex. */
    fun onPinResult(result: PinResult, pinBlock: String?)
    fun onRequestOnline()
    fun onTransactionComplete(result: TransactionResult)

    enum class TransactionResult(val result: Int) {
        SUCCESS(0),
        ONLINE_APPROVE(1),
        ONLINE_DECLINE(2),
        TERMINATED(3),
        CANCELED(4),
        FALLBACK(5),
        READ_CARD_TIMEOUT(6),
        ENTER_PIN_TIMEOUT(7),
        SCHEME_NOT_FOUND(8),
    }

    enum class PinResult { SUCCESS, CANCEL, TIME_OUT }
}
