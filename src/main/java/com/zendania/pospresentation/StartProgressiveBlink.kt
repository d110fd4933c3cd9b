package com.zendania.pospresentation

import android.util.Log

import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drives the blue → yellow → green → red progressive fill, 300 ms apart.
 * The red LED stays lit (all 4 on) while waiting for the result.
 */
internal fun CoroutineScope.startProgressiveBlink(): Job = launch {
    // With no SDK manager every LED call is skipped, but the delays still run, so the job lasts
    // the same 900 ms either way.
    val ledManager = TransactionMain.sdkManager?.getLedManager()
    // Clears any LEDs left on so the fill always starts from dark.
    ledManager?.setAllLedsOff()

    Log.d(TransactionMain.TAG, "LED: BLUE on")
    ledManager?.setLedOn(ILedManager.LedColor.BLUE)
    delay(300)

    if (!isActive) return@launch
    Log.d(TransactionMain.TAG, "LED: YELLOW on")
    ledManager?.setLedOn(ILedManager.LedColor.YELLOW)
    delay(300)

    if (!isActive) return@launch
    Log.d(TransactionMain.TAG, "LED: GREEN on")
    ledManager?.setLedOn(ILedManager.LedColor.GREEN)
    delay(300)

    if (!isActive) return@launch
    Log.d(TransactionMain.TAG, "LED: RED on — all 4 lit, waiting for result")
    // No delay or turn-off follows, so all four LEDs stay lit after the job completes.
    ledManager?.setLedOn(ILedManager.LedColor.RED)
}
