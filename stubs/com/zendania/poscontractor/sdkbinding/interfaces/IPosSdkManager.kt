// Stands in for the terminal SDK's entry point to the device services (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

import android.content.Context
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface

interface IPosSdkManager {
    fun bindToSdk(context: Context, status: SdkBindStatus)
    fun isSdkBind(): Boolean
    fun getLedManager(): ILedManager
    fun getPrinterManager(): IPrinterManager
    fun getCardInterface(): ICardInterface
    fun getPinPadManager(): IPinPadManager
    fun getSystemManager(): ISystemManager
    fun getCustomerDisplayManager(): ICustomerDisplayManager

    interface SdkBindStatus {
        fun onSuccess()
        fun onFail()
    }
}
