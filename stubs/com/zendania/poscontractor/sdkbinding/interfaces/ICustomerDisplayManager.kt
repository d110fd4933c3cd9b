// Stands in for the terminal SDK's customer-display interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

import android.content.Context
import android.graphics.Bitmap

interface ICustomerDisplayManager {
    fun init(context: Context)
    fun showTransaction(typeLabel: String, amount: String, currencyCode: String, currencyIcon: Bitmap?)
    fun showProcessing(
        displayText: String,
        amount: String,
        currencyCode: String,
        currencyIcon: Bitmap?,
        countdownText: String,
    )
}
