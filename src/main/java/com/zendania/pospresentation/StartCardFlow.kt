/*
 * Subscribes to card events, then requests a card check, then starts the idle blink.
 */
package com.zendania.pospresentation

internal class StartCardFlow(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.listenToCardEvents()
        main.viewModel.checkCard()
        main.startIdleBlink()
    }
}
