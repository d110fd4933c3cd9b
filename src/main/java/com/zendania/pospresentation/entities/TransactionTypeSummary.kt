package com.zendania.pospresentation.entities

/**
 * Represents a summary of transactions for a specific type.
 */
data class TransactionTypeSummary(
    val count: Int = 0,       // Number of transactions of this type
    val amount: Double = 0.0  // Total amount for this transaction type
)
