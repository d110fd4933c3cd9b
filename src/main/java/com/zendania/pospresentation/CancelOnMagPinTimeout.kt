package com.zendania.pospresentation

// MARK: - CancelOnMagPinTimeout (pin-timeout branch of listenToCardEvents)
internal class CancelOnMagPinTimeout(private val main: TransactionMain) {
    /**
     * Delegates to cancelAndFinish; the PIN-result handler launches it on an IO coroutine.
     */
    suspend operator fun invoke() {
        main.cancelAndFinish()
    }
}
