package com.zendania.pospresentation.entities

/**
 * Represents an individual transaction in a report.
 */
data class ReportTransactionItem(
    val stan: String,        // System Trace Audit Number
    val type: String,        // Transaction type
    val date: String,        // Transaction date
    val cardNumber: String,  // Card number
    val amount: String? = null,   // Transaction amount (if available)
    val currency: String? = null, // Currency code
    val status: String? = null    // Transaction status
)
