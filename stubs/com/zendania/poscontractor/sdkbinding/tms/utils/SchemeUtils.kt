// Stands in for the terminal SDK's TMS card scheme lookup (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.tms.utils

import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme

/** The scheme with the longest PAN prefix that [pan] starts with; null when none or no PAN. */
fun getScheme(schemes: List<CardScheme>, pan: String?): CardScheme? {
    val p = pan?.trim()
    if (p.isNullOrEmpty()) return null
    return longestMatch(schemes) { scheme -> scheme.panPrefixes.filter { it.isNotEmpty() && p.startsWith(it) } }
}

/** The scheme with an AID the card's [aid] starts with (hex, any case); else the PAN rule. */
fun getScheme(schemes: List<CardScheme>, pan: String?, aid: String?): CardScheme? {
    val a = aid?.trim()
    if (!a.isNullOrEmpty()) {
        longestMatch(schemes) { scheme ->
            scheme.aids.map { it.aid }.filter { it.isNotEmpty() && a.startsWith(it, ignoreCase = true) }
        }?.let { return it }
    }
    return getScheme(schemes, pan)
}

private fun longestMatch(schemes: List<CardScheme>, matches: (CardScheme) -> List<String>): CardScheme? =
    schemes.mapNotNull { s -> matches(s).maxOfOrNull { it.length }?.let { s to it } }
        .maxByOrNull { it.second }?.first
