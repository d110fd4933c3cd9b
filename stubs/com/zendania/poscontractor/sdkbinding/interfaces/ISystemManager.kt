// Stands in for the terminal SDK's system-services interface (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.interfaces

interface ISystemManager {
    fun getSystemInfo(info: Info): String?
    fun getIMEIExt(slot: Int): String
    fun getIMSIExt(slot: Int): String
    /** [time] as "yyyyMMddHHmmss"; false when it cannot be applied. */
    fun updateSystemTime(time: String): Boolean
    fun appPermissionEnabled(packageName: String, enabled: Boolean)
    fun locationEnable(enabled: Boolean)
    fun setNavBarVisibility(show: Boolean)

    enum class Info { SERIAL_NUMBER, LOCATION_LAT, LOCATION_LONG }
}
