// Stands in for the terminal SDK's PIN pad key-injection interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

interface IPinPadManager {
    fun injectTMK(key: ByteArray, checkValue: ByteArray?): Boolean
    /** [key] is the TPK encrypted under the TMK. */
    fun injectTPK(key: ByteArray, checkValue: ByteArray?): Boolean
}
