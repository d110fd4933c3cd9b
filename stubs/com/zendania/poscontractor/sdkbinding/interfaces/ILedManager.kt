// Stands in for the terminal SDK's LED interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

interface ILedManager {
    fun setLedOn(color: LedColor)
    fun setLedOff(color: LedColor)
    fun setAllLedsOn()
    fun setAllLedsOff()

    enum class LedColor { GREEN, RED, BLUE, YELLOW }
}
