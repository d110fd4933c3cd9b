/*
 * Reports the outcome of the SDK bind on TransactionMain's event flow. On success the stored nav
 * bar preference is applied first, and SDK_BINDS_SUCCESS is emitted 500 ms later. On failure
 * SDK_BIND_FAILED is emitted at once. Both emits run in new IO coroutines, so the callback returns
 * without waiting for collectors, and collectors that subscribe after an emit do not see it unless
 * the flow replays.
 */
package com.zendania.pospresentation

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Emits [TransactionMain.ProcessingResult.SDK_BINDS_SUCCESS] (or
 * [TransactionMain.ProcessingResult.SDK_BIND_FAILED]) on the event flow of [TransactionMain]
 * once the SDK bind succeeds (or fails).
 */
class InitBindStatus : IPosSdkManager.SdkBindStatus {
    override fun onSuccess() {
        // SDK is bound: apply the preferred nav bar visibility and signal readiness.
        // The event is emitted on the IO dispatcher after a short delay.
        TransactionMain.setNavBarVisibility(TransactionMain.navBarVisiblePreference)
        // This runs in a fresh IO scope that nothing cancels. Collectors see SDK_BINDS_SUCCESS 500
        // ms after the nav bar is set.
        CoroutineScope(Dispatchers.IO).launch {
            delay(500)
            TransactionMain._events.emit(TransactionMain.ProcessingResult.SDK_BINDS_SUCCESS)
        }
    }

    override fun onFail() {
        // Failure is emitted immediately, with no delay and no nav bar change.
        CoroutineScope(Dispatchers.IO).launch {
            TransactionMain._events.emit(TransactionMain.ProcessingResult.SDK_BIND_FAILED)
        }
    }
}
