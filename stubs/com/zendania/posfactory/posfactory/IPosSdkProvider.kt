// Stands in for the terminal SDK's provider interface (the SDK is not available here).
package com.zendania.posfactory.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

interface IPosSdkProvider {
    fun getSdkManager(): IPosSdkManager
}
