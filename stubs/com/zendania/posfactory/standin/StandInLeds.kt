// Stand-in for the terminal device's LEDs: keeps which colours are on.
package com.zendania.posfactory.standin

import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager.LedColor

class StandInLeds : ILedManager {
    @Volatile var ledsOn: Set<LedColor> = emptySet()
        private set

    /**
     * Only the set of colours changes; no physical LED is switched.
     */
    @Synchronized override fun setLedOn(color: LedColor) { ledsOn = ledsOn + color }
    @Synchronized override fun setLedOff(color: LedColor) { ledsOn = ledsOn - color }
    @Synchronized override fun setAllLedsOn() { ledsOn = LedColor.entries.toSet() }
    @Synchronized override fun setAllLedsOff() { ledsOn = emptySet() }
}
