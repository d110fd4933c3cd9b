// Stands in for the terminal SDK's TMS card scheme model (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme

/** Every field has a default, so Gson and no-argument construction work. */
data class CardScheme(
    val cardSchemeLabel: String = "",
    val cardSchemeId: CardSchemeId = CardSchemeId(),
    val cardSchemePermissions: CardSchemePermissions = CardSchemePermissions(),
    /** A PAN belongs to the scheme whose longest prefix it starts with. */
    val panPrefixes: List<String> = emptyList(),
    val aids: ArrayList<Aid> = ArrayList(),
)

data class CardSchemeId(
    val id: String = "",
    val kernelType: Int = 0,
)

data class CardSchemePermissions(
    val allowMagStripe: Boolean = true,
    val allowContact: Boolean = true,
    val allowContactless: Boolean = true,
)

/** The terminal fields are filled from KernelConfigs when the schemes are loaded. */
data class Aid(
    val aid: String = "",
    var aucTermID: String = "",
    var terminalId: String = "",
    var refCurrencyCode: String = "",
    var refCurrencyExp: String = "",
    var kernType: Int = 0,
)
