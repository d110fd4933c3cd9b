/*
 * Collects the view model's SDK-binding flag and suspends for as long as that flow keeps emitting.
 */
package com.zendania.pospresentation

internal class ObserveSdkBinding(private val main: TransactionMain) {
    suspend operator fun invoke() {
        main.viewModel.isSdkBinded.collect(SdkBindedCollector(main))
    }
}
