// Stand-in for the terminal device itself (no device here): one provider whose manager binds and
// hands out the device's parts. PosSdkFactory hands it out for every SDK name.
package com.zendania.posfactory.standin

import android.content.Context
import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplayManager
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPinPadManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.posfactory.posfactory.IPosSdkProvider

object StandInTerminal : IPosSdkProvider, IPosSdkManager {
    /** False: the device's service is missing, so binding fails and the terminal stays unbound. */
    @Volatile var serviceAvailable = true

    /** Application context remembered by the last bind. */
    @Volatile var appContext: Context? = null
        private set

    @Volatile private var bound = false

    val reader = StandInCardReader()
    val leds = StandInLeds()
    val printer = StandInPrinter()
    val keys = StandInPinPadKeys()
    val system = StandInSystem { appContext }
    val customerDisplay = StandInCustomerDisplay()

    /** Presents a card to the reader; see [StandInCardReader.presentCard]. */
    fun presentCard(card: PresentedCard): Boolean = reader.presentCard(card)

    /** Takes an inserted card out of the slot. */
    fun removeCard() = reader.removeCard()

    override fun getSdkManager(): IPosSdkManager = this

    /** Calls back synchronously on the caller's thread. */
    override fun bindToSdk(context: Context, status: IPosSdkManager.SdkBindStatus) {
        appContext = context.applicationContext ?: context
        bound = serviceAvailable
        if (bound) status.onSuccess() else status.onFail()
    }

    override fun isSdkBind(): Boolean = bound
    override fun getLedManager(): ILedManager = leds
    override fun getPrinterManager(): IPrinterManager = printer
    override fun getCardInterface(): ICardInterface = reader
    override fun getPinPadManager(): IPinPadManager = keys
    override fun getSystemManager(): ISystemManager = system
    override fun getCustomerDisplayManager(): ICustomerDisplayManager = customerDisplay
}
