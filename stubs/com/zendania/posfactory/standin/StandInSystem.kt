// Stand-in for the terminal device's system services: reads serial, location, IMEI and IMSI from
// the platform and keeps the settings it is given.
package com.zendania.posfactory.standin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class StandInSystem(private val context: () -> Context?) : ISystemManager {
    private val permissions = ConcurrentHashMap<String, Boolean>()
    val appPermissions: Map<String, Boolean> get() = HashMap(permissions)
    @Volatile var locationEnabled: Boolean? = null
        private set
    @Volatile var navBarVisible: Boolean? = null
        private set
    /** Set time minus the platform clock when it was set. */
    @Volatile var timeOffsetMillis: Long = 0
        private set

    @Suppress("DEPRECATION")
    override fun getSystemInfo(info: ISystemManager.Info): String? = when (info) {
        ISystemManager.Info.SERIAL_NUMBER -> try { Build.getSerial() } catch (e: Exception) { Build.SERIAL }
        ISystemManager.Info.LOCATION_LAT -> lastFix()?.latitude?.toString()
        ISystemManager.Info.LOCATION_LONG -> lastFix()?.longitude?.toString()
    }

    override fun getIMEIExt(slot: Int): String =
        try { telephony()?.getImei(slot) ?: "" } catch (e: Exception) { "" }

    override fun getIMSIExt(slot: Int): String = try {
        val tm = telephony()
        val subs = context()?.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        val sub = subs?.getActiveSubscriptionInfoForSimSlotIndex(slot)
        val forSlot = if (sub != null) tm?.createForSubscriptionId(sub.subscriptionId) else if (slot == 0) tm else null
        forSlot?.subscriberId ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Only the offset is stored and the platform clock is left unchanged; the strict parse turns
     * down a value such as month 13 instead of rolling it over.
     */
    override fun updateSystemTime(time: String): Boolean {
        if (time.length != 14) return false
        val parsed = try {
            SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }.parse(time)
        } catch (e: Exception) {
            null
        } ?: return false
        timeOffsetMillis = parsed.time - System.currentTimeMillis()
        return true
    }

    /**
     * These three only record the value; no app permission, location setting or navigation bar on
     * the device is changed.
     */
    override fun appPermissionEnabled(packageName: String, enabled: Boolean) { permissions[packageName] = enabled }
    override fun locationEnable(enabled: Boolean) { locationEnabled = enabled }
    override fun setNavBarVisibility(show: Boolean) { navBarVisible = show }

    private fun telephony(): TelephonyManager? =
        context()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** The newest last-known fix; null without permission or fix. */
    private fun lastFix(): Location? {
        val ctx = context() ?: return null
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return lm.allProviders
            .mapNotNull { provider -> try { lm.getLastKnownLocation(provider) } catch (e: SecurityException) { null } }
            .maxByOrNull { it.time }
    }
}
