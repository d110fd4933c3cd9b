// Stands in for the terminal SDK's printer interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

import android.content.Context
import android.graphics.Bitmap

interface IPrinterManager {
    /** A PrinterConstant.PrinterState code. */
    fun getState(): Int
    fun setGrayLevel(level: Int)
    fun printBitmap(context: Context, bitmap: Bitmap)
}
