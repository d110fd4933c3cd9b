package com.zendania.pospresentation.entities

/**
 * Type of the report.
 */
enum class ReportType {
    shift,       // Shift/batch report
    detail,      // Detailed transaction report
    summary,     // Summary report
    settlement,  // Settlement report
    /**
     * Default reportType of a ReportSummary when none is given.
     */
    unknown      // Unknown report type
}
