// Stands in for the terminal SDK's factory (the SDK is not available here): every name
// hands out the one terminal stand-in.
package com.zendania.posfactory.posfactory

import com.zendania.posfactory.standin.StandInTerminal

object PosSdkFactory {
    enum class SdkName { Topwise, MOCK }

    @Suppress("UNUSED_PARAMETER")
    fun getPosSdk(name: SdkName): IPosSdkProvider? = StandInTerminal
}
