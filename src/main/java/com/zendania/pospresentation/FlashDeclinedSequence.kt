/*
 * Plays the declined feedback as a suspend sequence: a negative-acknowledge tone on the ring
 * stream at volume 100, the top of ToneGenerator's range, then a three-second wait, then all LEDs
 * off. A null LED manager skips only the LED step. The finally block releases the ToneGenerator
 * whether the sequence ends normally or is cancelled.
 */
package com.zendania.pospresentation

import android.media.AudioManager
import android.media.ToneGenerator

import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager

import kotlinx.coroutines.delay

/**
 * Declined feedback: a beep, then after three seconds all LEDs off and the ToneGenerator
 * released.
 */
internal suspend fun flashDeclinedSequence(led: ILedManager?) {
    val toneGen = ToneGenerator(AudioManager.STREAM_RING, 100)

    // Failure beep.
    toneGen.startTone(ToneGenerator.TONE_PROP_NACK, 2_000)
    try {
        // Waiting 3000 ms outlasts the 2000 ms tone, so release does not cut it short.
        delay(3000)
        // Turn all LEDs off, then release the per-sequence ToneGenerator.
        led?.setAllLedsOff()
    } finally {
        // Also released when a newer result cancels this sequence; its LEDs are left to it.
        toneGen.release()
    }
}
