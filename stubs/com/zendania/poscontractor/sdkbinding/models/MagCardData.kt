// Stands in for the terminal SDK's magnetic-stripe card data model (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.models

data class MagCardData(
    val track1: String?,
    val track2: String?,
    val track3: String?,
    val pan: String?,
    /** YYMM */
    val expiryDate: String?,
    val isFallback: Boolean,
)
