// Stands in for the terminal SDK's hex helper (the SDK is not available here).
package com.zendania.posfactory.utils

/** ASCII bytes of [value] as upper-case hex, left-padded with '0' to 12 digits; "" for null/empty. */
fun toHexStringWithZeroPadding(value: String?): String {
    if (value.isNullOrEmpty()) return ""
    return value.toByteArray(Charsets.US_ASCII).joinToString("") { "%02X".format(it) }.padStart(12, '0')
}
