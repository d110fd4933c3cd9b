package com.zendania.pospresentation

// MARK: - ObserveSdkBinding (onCreate → isSdkBinded)
internal class ObserveSdkBinding(private val main: TransactionMain) {
    suspend operator fun invoke() {
        val flow = main.viewModel.isSdkBinded
        // Suspends while isSdkBinded emits, and each value goes to SdkBindedCollector.
        flow.collect(SdkBindedCollector(main))
    }
}
