/*
 * Holds receipt header details: both IDs and the copy flag are required, other fields nullable.
 */
package com.zendania.pospresentation.entities

data class ReceiptHeader(
    val terminalId:String,
    val merchantId:String,
    val addressLine1: String?,
    val addressLine2: String?,
    val merchantName: String?,
    val merchantPhone:String?,
    val appVer:String?,
    val isCustomerCopying: Boolean
)
