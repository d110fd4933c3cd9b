// Stands in for the terminal SDK's printer state constants (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.models

object PrinterConstant {
    enum class PrinterState(val code: Int, val message: String) {
        OK(0, "Printer ready"),
        OUT_OF_PAPER(1, "Printer out of paper"),
        OVERHEATED(2, "Printer overheated"),
        NOT_AVAILABLE(3, "Printer not available");

        companion object {
            fun getMessage(state: Int): String =
                entries.firstOrNull { it.code == state }?.message ?: "Unknown printer state ($state)"
        }
    }
}
