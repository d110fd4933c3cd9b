// Stands in for the terminal SDK's TMS validation results (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.tms.entities

/** [result] is the text the app shows as "Error: <result>". */
enum class TmsValidationResult(val result: String) {
    PASSED("Passed"),
    SCHEME_NOT_FOUND("Card scheme not supported"),
    MAGNETIC_NOT_ALLOWED("Magnetic stripe not allowed for this card"),
    CONTACTLESS_NOT_ALLOWED("Contactless not allowed for this card"),
    CONTACT_NOT_ALLOWED("Chip (contact) not allowed for this card"),
}
