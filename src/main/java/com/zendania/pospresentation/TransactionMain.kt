package com.zendania.pospresentation

/**
 * These strings are the keys themselves, so changing a value changes which entry is written or
 * read.
 */
internal const val AMOUNT = "amount"
internal const val OTHER_AMOUNT = "otherAmount"
internal const val TRANSACTION_TYPE = "transactionType"
internal const val TRANSACTION_ID = "transactionID"
internal const val ENABLE_CONTACT = "Contact"
internal const val ENABLE_CONTACTLESS = "Contactless"
internal const val ENABLE_MSR = "MSR"
internal const val ALLOW_MANUAL = "allowManual"
internal const val STAN = "stan"
// Per-transaction timeout override, in seconds.
internal const val TRANSACTION_TIMEOUT_SECONDS = "transactionTimeoutSeconds"

/**
 * Language codes, kept as the two-letter ISO 639-1 forms.
 */
const val ARABIC = "ar"
const val ENGLISH = "en"
