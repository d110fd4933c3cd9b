package com.zendania.pospresentation.entities

/**
 * Represents the summary information for a report.
 */
data class ReportSummary(
    // Basic information
    var batchId: String?,

    var netAmount: Double = 0.0,              // Total net amount of the report
    var creditAmount: Double? = null,         // Total credit amount
    var debitAmount: Double? = null,          // Total debit amount
    var totalTransactions: Int = 0,           // Total number of transactions
    var currency: String = "512",             // Currency code (ISO 4217 numeric)

    var transactionSummaries: Map<String, TransactionTypeSummary> = emptyMap(),
    var transactionItems: List<ReportTransactionItem>? = null,
    var receiptHeader: ReceiptHeader? = null,

    var startTime: String? = null,
    var endTime: String? = null,
    var settlementTime: String? = null,
    var footerMessage: String? = null,

    // Report metadata
    var reportType: ReportType = ReportType.unknown,
)
