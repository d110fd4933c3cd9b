/*
 * Enumerates card brands, keeping OTHER and UNKNOWN as distinct values beside four named brands.
 */
package com.zendania.pospresentation.screens

enum class CardBrand {
    VISA,
    MASTERCARD,
    OMAN_NET,
    AMEX,
    OTHER,
    UNKNOWN
}
