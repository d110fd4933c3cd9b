// Stands in for the terminal SDK's EMV tag constants (the SDK is not available here).
package com.zendania.poscontractor.sdkbinding.models

enum class TlvTags(val tag: String) {
    PAN("5A"),
    AID("4F"),
    TRACK1_DISCRETIONARY_DATA("9F1F"),
    TRACK2_EQUIVALENT_DATA("57"),
    CARDHOLDER_NAME("5F20"),
    EXPIRATION_DATE("5F24"),
    TERMINAL_VERIFICATION_RESULTS("95"),
    TRANSACTION_STATUS_INFORMATION("9B"),
    CVM_RESULTS("9F34"),
    PAYMENT_ACCOUNT_REF("9F24"),
    APPLICATION_CRYPTOGRAM("9F26"),
    CRYPTOGRAM_INFORMATION_DATA("9F27"),
    APPLICATION_LABEL("50"),
    APPLICATION_PREFERRED_NAME("9F12"),
    CARD_SEQUENCE_NUMBER("5F34"),
    /** POS entry mode: 05 chip, 07 contactless, 02 swipe, 80 fallback swipe, 01 manual. */
    CARD_ENTRY_MODE("9F39"),
}
