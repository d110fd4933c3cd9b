/*
 * Adapts LocationListener to a delivery routine on TransactionMain. Each fix goes to
 * readDeviceLocationDeliver together with the LocationManager, the Handler, the result callback
 * and the holders this listener was built with. The holders are a shared AtomicBoolean and Ref
 * objects for the timeout Runnable and the listener itself. Because Ref holders are passed rather
 * than their contents, the caller can fill them after construction, and the listener and the
 * timeout both act on the current values.
 */
package com.zendania.pospresentation

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler

import com.zendania.pospresentation.entities.DeviceLocation

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/**
 * [LocationListener] that hands each fix, together with the captured delivery state, to
 * [TransactionMain.readDeviceLocationDeliver], which reports it via [onLocation].
 */
class DeviceLocationListener(
    private val delivered: AtomicBoolean,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val locationManager: LocationManager,
    private val listener: Ref.ObjectRef<LocationListener?>,
    private val handler: Handler,
    private val onLocation: (DeviceLocation?) -> Unit
) : LocationListener {
    /**
     * Every fix is forwarded along with the shared AtomicBoolean and Ref holders, so this listener
     * and the timeout path see the same state.
     */
    override fun onLocationChanged(location: Location) = TransactionMain.readDeviceLocationDeliver(
        delivered, timeoutRunnable, locationManager,
        listener, handler, onLocation, location
    )

    /**
     * Provider toggles are ignored; only onLocationChanged reports.
     */
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    /**
     * Kept as a no-op override for API < 30, where the interface gives no default.
     */
    @Deprecated("Required on API < 30, where it has no default implementation.")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
}
