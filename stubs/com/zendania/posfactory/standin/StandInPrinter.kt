// Stand-in for the terminal device's printer: writes each printed bitmap to a PNG file under
// filesDir/printouts/.
package com.zendania.posfactory.standin

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class StandInPrinter : IPrinterManager {
    /** A PrinterConstant.PrinterState code; 0 is ready. */
    @Volatile var printerState: Int = 0
    @Volatile var grayLevel: Int? = null
        private set
    @Volatile var lastPrintedFile: File? = null
        private set
    private val counter = AtomicInteger()

    /**
     * The state is only what printerState was last set to; printing never changes it, so it does
     * not, as a device printer can, report states such as running out of paper on its own.
     */
    override fun getState(): Int = printerState

    override fun setGrayLevel(level: Int) { grayLevel = level }

    override fun printBitmap(context: Context, bitmap: Bitmap) {
        val dir = File(context.filesDir, "printouts").apply { mkdirs() }
        var file: File
        do { file = File(dir, "printout-${counter.incrementAndGet()}.png") } while (file.exists())
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Log.i("StandInPrinter", "printed ${bitmap.width}x${bitmap.height} to ${file.absolutePath}")
        lastPrintedFile = file
    }
}
