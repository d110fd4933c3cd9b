/*
 * Bundles one payment request: its type, string amounts, transaction ID and stan, plus card-entry
 * and timeout settings.
 */
package com.zendania.pospresentation.entities

import com.zendania.pospresentation.entities.enums.TransactionType

data class PayEntity(
    val transactionType: TransactionType,
    val amount: String,
    val otherAmount: String? = null,
    val transactionID: String,
    val stan: Int,
    var allowMSR: Boolean = true,
    var allowContact: Boolean = true,
    var allowContactless: Boolean = true,
    var allowManual: Boolean = false,
    var transactionTimeoutSeconds: Int = 60


)
