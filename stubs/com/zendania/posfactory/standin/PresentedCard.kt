// Stand-in for the terminal device: a card presented to its reader (by the example and the tests).
package com.zendania.posfactory.standin

import com.zendania.poscontractor.sdkbinding.models.CardType

/**
 * [kind] is CardType.IC (inserted), RF (tapped) or MAG (swiped). [expiry] is "YYMM".
 * [onlinePin]: the chip/contactless card asks for online PIN (a swipe asks by its service code's
 * third digit 0, 3, 5 or 6). [readError]: the chip cannot be read (fallback). [swipeError]: the
 * stripe cannot be read.
 */
data class PresentedCard(
    val kind: CardType,
    val pan: String,
    val expiry: String,
    val cardholderName: String = "",
    val serviceCode: String = "201",
    val applications: List<CardApplication> = listOf(CardApplication("A0000000031010", "CARD")),
    val onlinePin: Boolean = false,
    val readError: Boolean = false,
    val swipeError: Boolean = false,
    val panSequenceNumber: String = "00",
    val par: String? = null,
)

data class CardApplication(val aid: String, val label: String)
