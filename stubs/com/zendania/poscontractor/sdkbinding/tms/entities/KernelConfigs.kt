// Stands in for the terminal SDK's TMS kernel configuration (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.tms.entities

/** Every field has a default, so Gson and no-argument construction work. */
data class KernelConfigs(
    val terminalID: String = "",
    /** ISO 4217 numeric, e.g. "512". */
    val transactionCurrencyCode: String = "",
    val transCurrencyExp: String = "",
    val allowContact: Boolean = true,
    val allowContactless: Boolean = true,
    val allowMSR: Boolean = true,
)
