// Stand-in for the terminal device's customer display: keeps the last lines it was given.
package com.zendania.posfactory.standin

import android.content.Context
import android.graphics.Bitmap
import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplayManager

class StandInCustomerDisplay : ICustomerDisplayManager {
    @Volatile var initialized = false
        private set
    @Volatile var lines: List<String> = emptyList()
        private set

    override fun init(context: Context) { initialized = true }

    /**
     * Keeps only the text lines; the currency icon is ignored and nothing is drawn on any screen.
     */
    override fun showTransaction(typeLabel: String, amount: String, currencyCode: String, currencyIcon: Bitmap?) {
        lines = listOf(typeLabel, amount, currencyCode)
    }

    override fun showProcessing(
        displayText: String,
        amount: String,
        currencyCode: String,
        currencyIcon: Bitmap?,
        countdownText: String,
    ) {
        lines = listOf(displayText, amount, currencyCode, countdownText)
    }
}
