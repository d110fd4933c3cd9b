/*
 * Shows a short toast with the result text of a failed TMS validation.
 */
package com.zendania.pospresentation

import android.widget.Toast

import com.zendania.poscontractor.sdkbinding.tms.entities.TmsValidationResult

/** Toast shown when TMS validation fails. */
class TmsErrorToast(
    private val main: TransactionMain,
    private val result: TmsValidationResult,
) {

    /**
     * Call on the main thread, as OnlineRequestHandler does.
     */
    fun show() {
        Toast.makeText(
            main,
            "Error: ${result.result}",
            Toast.LENGTH_SHORT).show()
    }
}
